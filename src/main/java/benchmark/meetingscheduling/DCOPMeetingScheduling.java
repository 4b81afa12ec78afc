/*
 * Builds random meeting-scheduling DCOP instances as XML and runs solver experiments over them.
 * generate() sweeps meeting counts, agent counts and attendees-per-meeting counts, calling
 * generateInstance for each instance file and writing an experiments configuration last.
 * generateInstance fills the shared fields slots, preferences, attendees and meetings, then
 * getInstance turns them into one instance element through the helper builders. run() reads a
 * configuration back, solves every instance file repeatedly with a simulator for each
 * communication setting and algorithm, and logs per-run and averaged statistics to CSV before
 * plotting. getGuiPresentation shifts the stored indices to 1-based, so it must be the last helper
 * to read them.
 */
package benchmark.meetingscheduling;

import benchmark.Generator;
import benchmark.ResultPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import kernel.order.AgentOrdering;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import simulation.DisProblem;
import simulation.DisSolverSimulator;
import simulation.parser.InstanceTokens;

import util.Logger;
import util.Tools;

/**
 * One constructor takes every generation parameter for generate(); the file-based one leaves mode
 * null and is meant for run().
 */
public class DCOPMeetingScheduling extends Generator {

	/**
	 * This matches the first column name written in the result headers of run.
	 */
	public final static String fixKeys ="nbAgentsPerMeeting";

	/**
	 * Only PEAV gives each attendee a private copy of a meeting variable; the other modes emit one
	 * variable per meeting, and EASV also leaves out its agent attribute.
	 */
	public enum Mode {
		EAV,
		PEAV,//one variable per meeting per attendee
		EASV};

		/**
		 * The header written in run() takes four lines before the column-name row: three text
		 * lines and a blank one from the double newline.
		 */
		public static int nbHeaderLine=4;
		/**
		 * These three are the loop counters of run(); as statics they are shared by every object
		 * of this class.
		 */
		private static int agentsPerMeet;
		private static int instance;
		private static int run;
		/**
		 * The count of instance files per folder; generate() also writes it to the configuration,
		 * where run() reads it back.
		 */
		private int nbInstances = 25;
		private  int minNbAgents;
		private int maxNbAgents;
		private int stepNbAgents;
		private  int minNbMeetings;
		private int maxNbMeetings;
		private int stepNbMeetings;
		private  int minNbAgentsPerMeeting;
		private int maxNbAgentsPerMeeting;
		private int stepNbAgentsPerMeeting=0;
		/**
		 * Indexed by 0-based agent and rebuilt for each instance; the agent's domain comes from
		 * its entry.
		 */
		private Slot[] slots;
		private int meetingsDuration =1;
		private File directory = new File("MSP");
		/**
		 * Null turns preferences off; otherwise each slot costs a random value in [0, maxCost).
		 */
		private Integer maxCost;
		private int nbDays = 5;
		private int nbHours = 10;
		/**
		 * The availability rate handed to Slot.generateWeek for each agent's week.
		 */
		private int disponibility = 100;
		private final Mode mode;

		private String constraintModel = "TKC";
		private boolean intension = true;
		/**
		 * attendees holds, per meeting, the 0-based agents in it; meetings holds, per agent, the
		 * 0-based meetings it attends; preferences holds, per agent, one cost per slot in domain
		 * order.
		 */
		private ArrayList<ArrayList<Integer>> attendees, meetings, preferences;

		public DCOPMeetingScheduling(String constraintsModel, File directory,
				boolean intension, int nbInstances, int meetingsDuration,
				int nbDays, int nbHours, int disponibility, int minNbAgents,
				int maxNbAgents, int stepNbAgents, int minNbMeetings,
				int maxNbMeetings, int stepNbMeetings, int minNbAgentsPerMeeting,
				int maxNbAgentsPerMeeting, int stepNbAgentsPerMeeting,
				Integer maxCost, Mode mode) {
			super("DiMES","Complex", constraintsModel);
			this.directory = directory;
			// mkdir creates only the last folder of the path, so the parent must already exist.
			if(!this.directory.isDirectory())
				this.directory.mkdir();
			this.constraintModel = constraintsModel;
			this.intension = intension;
			this.nbInstances = nbInstances;
			this.meetingsDuration = meetingsDuration;
			this.nbDays = nbDays;
			this.nbHours = nbHours;
			this.disponibility = disponibility;
			this.minNbAgents = minNbAgents;
			this.maxNbAgents = maxNbAgents;
			this.stepNbAgents = stepNbAgents;
			this.minNbMeetings = minNbMeetings;
			this.maxNbMeetings = maxNbMeetings;
			this.stepNbMeetings = stepNbMeetings;
			this.minNbAgentsPerMeeting = minNbAgentsPerMeeting;
			this.maxNbAgentsPerMeeting = maxNbAgentsPerMeeting;
			this.stepNbAgentsPerMeeting = stepNbAgentsPerMeeting;
			this.maxCost = maxCost;
			this.mode=mode;
		}

		public DCOPMeetingScheduling(File file) {
			super(file);
			// With a null mode, generate() throws at once.
			mode=null;
		}

		/**
		 * Draws slots, optional preferences and attendance into the shared fields, then serialises
		 * them; each call replaces the previous instance's state.
		 */
		public Element generateInstance(int numInstance, int nbAgents, int nbMeetings, int nbAgentsPerMeeting){

			// No seed is given, so the instances differ from run to run and cannot be reproduced.
			Random rand = new Random();

			//generation of resources' availability according the requested availability rate
			slots = new Slot[nbAgents];

			// Each agent gets its own independently drawn week.
			for(int a=0;a<nbAgents;a++)
				slots[a] = Slot.generateWeek(nbDays, nbHours, disponibility);

			//generation of users preferences if requested --------------
			if(maxCost != null){
				preferences = new ArrayList<>(nbAgents);
				for(int a=0;a<nbAgents;a++){
					int nbSlots = slots[a].getNbSlot();
					ArrayList<Integer> pref = new ArrayList<Integer>(nbSlots);
					// The loop only fixes how many costs are drawn; index s of pref later pairs
					// with slot value s in createPreferenceRelations.
					for(int j=nbSlots-1;j>=0;j--){
						pref.add(rand.nextInt(maxCost));
					}
					preferences.add(pref);
				}
			}

			//generation of the meetings attendance
			int cmp=0;
			HashSet<Integer> scheduledAgents = null;
			ArrayList<Integer> agents = null;
			// Redraws the whole attendance until every agent is in at least one meeting, for up to
			// 100000 attempts. With 10 agents, 2 meetings and 3 attendees each, at most 6 agents
			// are covered, so every attempt fails and the exception below is thrown.
			do{
				cmp++;
				scheduledAgents=new HashSet<Integer>();
				agents = new ArrayList<Integer>(nbAgents);
				// Despite its capacity, this list gets one entry per agent, each holding that
				// agent's meeting indices.
				meetings = new ArrayList<ArrayList<Integer>>(nbAgents);
				for(int a=0;a<nbAgents;a++){		
					agents.add(a);
					meetings.add(new ArrayList<Integer>(nbMeetings));
				}
				attendees = new ArrayList<ArrayList<Integer>>(nbMeetings);
				for(int m=0;m<nbMeetings;m++){
					ArrayList<Integer> participants =new ArrayList<Integer>(nbAgentsPerMeeting); 
					attendees.add(participants);
					// Shuffling a copy and taking its head picks nbAgentsPerMeeting distinct
					// agents; if that count exceeds nbAgents, removeFirst throws
					// NoSuchElementException.
					LinkedList<Integer> selectedAgents = new LinkedList<Integer>(agents);
					Collections.shuffle(selectedAgents);

					for(int j=0;j<nbAgentsPerMeeting;j++){
						Integer agent = selectedAgents.removeFirst();
						participants.add(agent);
						meetings.get(agent).add(m);
					}

					scheduledAgents.addAll(participants);
				}
			}while(!scheduledAgents.containsAll(agents) && cmp<1.E5);
			// Reached only after all attempts failed to cover every agent.
			if(!scheduledAgents.containsAll(agents)){
				throw new UnsupportedOperationException("Impossible to generate uniform instance with the given parameters.\nPlease check parameters: nbAgents="+nbAgents+" nbMeetings="+nbMeetings+" nbAgentsPerMeeting="+nbAgentsPerMeeting);
			}

			return getInstance(numInstance, nbMeetings, nbAgents, nbAgentsPerMeeting);
		}

		/**
		 * Children are added in a fixed order: presentation, agents, domains, variables,
		 * predicates (intension with PEAV only), relations, constraints, GUI data. The GUI part
		 * must come last because it rewrites the stored indices to 1-based.
		 */
		public Element getInstance(int numInstance, int nbMeetings, int nbAgents, int nbAgentsPerMeeting){
			Element instance = new Element("instance");
			instance.addContent(getPresentation(numInstance, "DCOP"));
			instance.addContent(getAgents(nbAgents));
			instance.addContent(getDomaines(nbAgents));
			instance.addContent(getVariables(nbMeetings));
			if(intension && mode==Mode.PEAV){
				instance.addContent(getPredicates());
			}
			instance.addContent(getRelations());
			instance.addContent(getConstraints(nbAgents));
			instance.addContent(getGuiPresentation(nbMeetings, nbAgents, nbAgentsPerMeeting,numInstance));

			return instance;
		}

		private Element getAgents(int nbAgents){
			Element agents = new Element("agents");
			agents.setAttribute("nbAgents", Integer.toString(nbAgents));
			// Agent ids run from 1, so agent id maps to index id-1 in the shared lists.
			for(int id=1;id<=nbAgents;id++){
				Element agent = new Element("agent");
				agent.setAttribute("name", InstanceTokens.getAgentNameFor(id));
				agent.setAttribute("id", Integer.toString(id));
				agent.setAttribute("description", "agent"+id);
				agents.addContent(agent);
			}

			return agents;
		}

		private Element getDomaines(int nbAgents){
			Element domains =  new Element("domains");
			domains.setAttribute("nbDomains", Integer.toString(nbAgents));
			// One domain per agent, named after the agent id and filled from that agent's slot
			// values.
			for(int agId=1;agId<=nbAgents;agId++){
				Element domain = new Element("domain");			
				domain.setAttribute("name", InstanceTokens.getDomainNameFor(agId));			
				Integer[] values = slots[agId-1].toIntDomain();
				domain.setAttribute("nbValues",Integer.toString(values.length));
				domain.setText(InstanceTokens.domainToString(values));
				domains.addContent(domain);
			}

			return domains;
		}

		/**
		 * For meeting 3 with 0-based attendees [4, 0], PEAV gives variables named from "5.3" and
		 * "1.3", owned by agents 5 and 1, both with id 3. Other modes give a single variable named
		 * from "3.1", with id "1" and the first attendee's domain.
		 */
		private Element getVariables(int nbMeetings){
			Element variables = new Element("variables");

			for(int m=0;m<nbMeetings;m++){
				ArrayList<Integer> participants = attendees.get(m);
				Element variable = new Element("variable");
				variables.addContent(variable);
				// The first attendee decides the domain and owner of the shared variable in
				// non-PEAV modes.
				Integer agId = participants.get(0)+1;
				String agentName = InstanceTokens.getAgentNameFor(agId);
				int meeting = m+1;
				String varName="";
				String id = Integer.toString(1);
				if(mode==Mode.PEAV){			
					varName = InstanceTokens.getMeetingNameFor(agId+"."+meeting);
					id = Integer.toString(meeting);
				}
				else{
					varName = InstanceTokens.getMeetingNameFor(meeting+"."+Integer.toString(1));
				}
				if(mode!=Mode.EASV){
					variable.setAttribute("agent", agentName);
				}
				variable.setAttribute("name", varName);
				variable.setAttribute("id", id);
				variable.setAttribute("domain", InstanceTokens.getDomainNameFor(agId));
				variable.setAttribute("description", "M_"+id);

				// In PEAV the remaining attendees each get their own copy, using their own domain.
				if(mode==Mode.PEAV){
					for(int i=1;i<participants.size();i++){
						variable = new Element("variable");
						variables.addContent(variable);
						agId = participants.get(i)+1;
						agentName = InstanceTokens.getAgentNameFor(agId);
						varName = InstanceTokens.getMeetingNameFor(agId+"."+meeting);
						variable.setAttribute("agent", agentName);
						variable.setAttribute("name", varName);
						variable.setAttribute("id", id);
						variable.setAttribute("domain", InstanceTokens.getDomainNameFor(agId));
						variable.setAttribute("description", "M_"+id);
					}
				}
			}		
			// Counted after the loop, since PEAV emits several variables per meeting.
			variables.setAttribute("nbVariables", Integer.toString(variables.getContentSize()));
			return variables;
		}

		/**
		 * Called only for intension with PEAV; constraints refer to EQ by name.
		 */
		private Element getPredicates(){
			Element predicates = new Element("predicates");

			predicates.addContent(getEqualPredicate());
			predicates.addContent(getNonEqualPredicate());

			predicates.setAttribute("nbPredicates", Integer.toString(predicates.getContentSize()));
			return predicates;
		}

		private Element getEqualPredicate(){
			Element eq = new Element("predicate");
			eq.setAttribute("name", "EQ");
			Element params = new Element("parameters");
			params.setText("int X int Y");
			eq.addContent(params);
			Element expression = new Element("expression");
			Element functional = new Element("functional");
			functional.setText("eq(X,Y)");
			expression.addContent(functional);
			eq.addContent(expression);
			return eq;			
		}

		private Element getNonEqualPredicate(){
			Element ne = new Element("predicate");
			ne.setAttribute("name", "NE");
			Element params = new Element("parameters");
			params.setText("int X int Y");
			ne.addContent(params);
			Element expression = new Element("expression");
			Element functional = new Element("functional");
			functional.setText("ne(X, Y)");
			expression.addContent(functional);
			ne.addContent(expression);
			return ne;			
		}

		/**
		 * Preference relations go first; the extensional case then adds the NE relation, which
		 * charges infinity when both values are the same slot, and in PEAV an EQ relation, which
		 * costs 0 for equal pairs and infinity otherwise. For values [a, b] the NE text is
		 * "infinity:a a|b b", with the cost written once before the first tuple.
		 */
		private Element getRelations(){
			Element relations = new Element("relations");
			createPreferenceRelations(relations);

			if(!intension){
				Element relation = new Element("relation");
				relation.setAttribute("name", "NE");
				relation.setAttribute("arity","" + 2);
				relation.setAttribute("semantics", "soft");
				relation.setAttribute("defaultCost", "0");

				//building domain -------------------
				Integer[] values = Slot.generateWeek(nbDays, nbHours, 100).toIntDomain();
				// The tuples come from a fresh week built at availability 100 rather than from
				// slots, so one NE and one EQ relation serve all agents.
				int nbSlots = values.length;			
				relation.setAttribute("nbTuples", Integer.toString(nbSlots));		
				Integer value = values[0];
				StringBuilder sb = new StringBuilder("infinity:"+Integer.toString(value)+" "+Integer.toString(value));
				for(int i=1; i<values.length;i++) {//foreach tuples of values of the relations
					value = values[i];
					sb.append("|");
					sb.append(Integer.toString(value));
					sb.append(" ");
					sb.append(Integer.toString(value));
				}
				relation.setText(sb.toString()); 
				relations.addContent(relation);

				if(mode==Mode.PEAV){
					relation = new Element("relation");
					relation.setAttribute("name", "EQ");
					relation.setAttribute("arity", ""+2);
					relation.setAttribute("semantics", "soft");
					relation.setAttribute("defaultCost", "infinity");
					relation.setAttribute("nbTuples", Integer.toString(nbSlots));		
					value = values[0];
					sb = new StringBuilder("0:"+Integer.toString(value)+" "+Integer.toString(value));
					for(int i=1;i<values.length; i++) {//foreach tuples of values of the relations
						value = values[i];
						sb.append("|");

						sb.append(Integer.toString(value));
						sb.append(" ");
						sb.append(Integer.toString(value));
					}
					relation.setText(sb.toString()); 
					relations.addContent(relation);
				}
			}

			//-----------------------------------------
			relations.setAttribute("nbRelations", Integer.toString(relations.getContentSize()));
			return relations;		
		}

		/**
		 * Create a unary relation per agent
		 * @param relations
		 */
		private void createPreferenceRelations(Element relations){
			// One unary relation per agent over its own domain, where slot s costs pref[s] and any
			// other value costs the infinite default. For values [v0, v1] and pref [3, 7] the text
			// is "3:v0|7:v1". The last tuple is written outside the loop without a separator, so
			// the agent needs at least one slot or the lookups after the loop go out of range.
			if(preferences!=null){
				for(int a=0; a<meetings.size(); a++){//foreach agents			
					int agId = a + 1;
					Integer[] values = slots[a].toIntDomain();
					Element relation = new Element("relation");		
					relation.setAttribute("name", InstanceTokens.getRelationNameFor(agId));		
					relation.setAttribute("arity", Integer.toString(1));
					int nbSlots = values.length;		
					relation.setAttribute("nbTuples", Integer.toString(nbSlots));
					relation.setAttribute("semantics", "soft");
					relation.setAttribute("defaultCost", "infinity");
					ArrayList<Integer> pref = preferences.get(a);
					int s;
					StringBuilder sb = new StringBuilder();
					for(s=0; s<nbSlots-1;s++){
						sb.append(Integer.toString(pref.get(s)));
						sb.append(":");
						sb.append(values[s]);
						sb.append("|");
					}
					sb.append(Integer.toString(pref.get(s)));
					sb.append(":");
					sb.append(values[s]);
					relation.setText(sb.toString()); 				
					relations.addContent(relation);
				}
			}
			// Without preferences, non-PEAV modes still get one zero-cost unary relation; PEAV
			// without preferences gets no unary relation here.
			if(mode!=Mode.PEAV && preferences==null){
				//		add trivial relation if no one exists
				Element relation =new Element("relation");
				relation.setAttribute("name", "trivial1");
				relation.setAttribute("arity", Integer.toString(1));
				relation.setAttribute("nbTuples", Integer.toString(1));
				relation.setAttribute("semantics", "soft");
				relation.setAttribute("defaultCost", Integer.toString(0));
				relation.addContent("0:1");
				relations.addContent(relation);
			}
		}

		/**
		 * Every agent gets one unary constraint per meeting it attends, pointing at its own
		 * preference relation. Outside PEAV the scope is the meeting's shared variable, so a
		 * meeting with k attendees carries k unary constraints on one variable.
		 */
		private void createPreferenceConstraints(Element constraints){
			if(preferences!=null){
				for(int a=0; a<meetings.size(); a++){//foreach agents			
					int agent = a + 1;			
					for(int m:meetings.get(a)){//foreach agents's meetings
						int meeting = m+1;
						Element constraint =new Element("constraint");	
						String constraintName = InstanceTokens.getConstraintNameFor(agent+"."+meeting);
						constraint.setAttribute("name", constraintName);
						constraint.setAttribute("model", constraintModel);
						String varName="";
						if(mode==Mode.PEAV){
							varName = InstanceTokens.getMeetingNameFor(agent+"."+meeting);
						} else{
							varName = InstanceTokens.getMeetingNameFor(meeting+"."+Integer.toString(1));					
						}
						constraint.setAttribute("scope", varName);
						constraint.setAttribute("arity", Integer.toString(1));
						constraint.setAttribute("reference",InstanceTokens.getRelationNameFor(agent));
						constraints.addContent(constraint);
					}
				}
			}
		}

		/**
		 * Ties all copies of one meeting together: each pair of attendees gets an EQ constraint,
		 * so k attendees give k(k-1)/2 constraints, for example 3 for 3 attendees.
		 */
		private void createEqualityConstraints(Element constraints){
			for(int i=0;i<attendees.size();i++){
				ArrayList<Integer> participants = attendees.get(i);
				int meeting = i+1;
				for(int j=0;j<participants.size()-1;j++){
					int Aj = participants.get(j)+1;

					String varJ = InstanceTokens.getMeetingNameFor(Aj+"."+meeting);
					for(int k=j+1;k<participants.size();k++){
						int Ak = participants.get(k)+1;
						String varK = InstanceTokens.getMeetingNameFor(Ak+"."+meeting);
						Element constraint =new Element("constraint");	
						String constraintName = InstanceTokens.getConstraintNameFor(varJ+"_"+varK);
						constraint.setAttribute("name", constraintName);
						constraint.setAttribute("model", constraintModel);
						constraint.setAttribute("arity", Integer.toString(2));
						constraint.setAttribute("scope", varJ+" "+varK);
						constraint.setAttribute("reference","EQ");
						// The parameters child is needed only when EQ is the intensional
						// predicate.
						if(intension){
							Element parameters = new Element("parameters");
							parameters.setText(varJ+" "+varK);
							constraint.addContent(parameters);
						}
						constraints.addContent(constraint);	
					}
				}
			}
		}

		/**
		 * Constraints are added as preferences, then PEAV equalities, then availability. An agent
		 * with 3 meetings gets 3 pairwise NE constraints when extensional, or one allDifferent of
		 * arity 3 when intensional.
		 */
		private Element getConstraints(int nbAgents){
			int nbr=0;
			Element constraints = new Element("constraints");

			createPreferenceConstraints(constraints);

			if(mode==Mode.PEAV){
				createEqualityConstraints(constraints);
			}

			if(!intension){
				for(int a=0; a<nbAgents; a++){//foreach agent
					int agent = a + 1;		
					ArrayList<Integer> myMeetings = meetings.get(a);
					int size = myMeetings.size();

					// With preferences, an agent in a single meeting gets no availability
					// constraint, leaving only its unary preference. Without preferences the test
					// always passes, but a single meeting still yields no pair here.
					if(size>1 || preferences==null){
						for(int i=0;i<size-1;i++){//foreach pair of meeting

							int mi = myMeetings.get(i)+1;				
							for(int j=i+1;j<size;j++){

								int mj = myMeetings.get(j)+1;				
								Element constraint =new Element("constraint");	
								nbr++;
								// nbr runs across all agents, so each availability constraint name
								// is unique within the instance.
								String constraintName = InstanceTokens.getConstraintNameFor("_availability"+nbr);	
								constraint.setAttribute("name", constraintName);
								constraint.setAttribute("model", constraintModel);
								constraint.setAttribute("arity", Integer.toString(2));
								String scope="";
								if(mode==Mode.PEAV){
									scope += InstanceTokens.getMeetingNameFor(agent+"."+mi+" ");							
									scope += InstanceTokens.getMeetingNameFor(agent+"."+mj);
								} else{
									scope += InstanceTokens.getMeetingNameFor(mi+"."+Integer.toString(1)+" ");					
									scope += InstanceTokens.getMeetingNameFor(mj+"."+Integer.toString(1));	
								}
								constraint.setAttribute("scope", scope);
								constraint.setAttribute("reference", "NE");
								constraints.addContent(constraint);
							}
						}
					}
				}
			}
			else{
				for(int a=0; a<nbAgents; a++){//foreach agent
					int agent = a + 1;		
					ArrayList<Integer> myMeetings = meetings.get(a);

					// Without preferences this also emits an allDifferent for an agent with one
					// meeting, with arity 1.
					if(myMeetings.size()>1 || preferences==null){
						Element constraint =new Element("constraint");	
						String constraintName = InstanceTokens.getConstraintNameFor(agent+"_availability");
						constraint.setAttribute("name", constraintName);
						constraint.setAttribute("model", constraintModel);
						constraint.setAttribute("arity", Integer.toString(myMeetings.size()));
						String scope="";
						for(int m:myMeetings){
							int meeting = m+1;
							if(mode==Mode.PEAV){
								scope += InstanceTokens.getMeetingNameFor(agent+"."+meeting+" ");
							}else{
								scope += InstanceTokens.getMeetingNameFor(meeting+"."+Integer.toString(1)+" ");						
							}
						}
						constraint.setAttribute("scope", scope.trim());
						constraint.setAttribute("reference", "global:allDifferent");
						Element parameters = new Element("parameters");
						// scope ends with a space, so two variables a and b give "[ a b ]".
						parameters.setText("[ "+scope+"]");
						constraint.addContent(parameters);
						constraints.addContent(constraint);
					}
				}
			}
			// Counted after all three builders have added their constraints.
			constraints.setAttribute("nbConstraints",Integer.toString(constraints.getContentSize()));
			constraints.setAttribute("initialCost",Integer.toString(0));
			constraints.setAttribute("maximalCost", "infinity");

			return constraints;
		}

		/**
		 * Records the parameters and, per meeting, its attendees and, per agent, its meetings.
		 * Each list is incremented in place to 1-based, so attendees [0, 3] appear as "[1, 4]"; a
		 * second call would shift them again.
		 */
		private Element getGuiPresentation(int nbMeetings, int nbAgents, int nbAgentsPerMeeting, int numInstance){
			Element presentation = new Element("GuiPresentation");
			presentation.setAttribute("name", "instance"+numInstance);
			presentation.setAttribute("type","DCOP");
			presentation.setAttribute("benchmark",typeOfBenchmark);
			presentation.setAttribute("nbMeetings", Integer.toString(nbMeetings));
			presentation.setAttribute("nbAgents", Integer.toString(nbAgents));
			presentation.setAttribute("nbAgentsPerMeeting", Integer.toString(nbAgentsPerMeeting));
			presentation.setAttribute("disponibility", Integer.toString(disponibility));
			presentation.setAttribute("nbDays", Integer.toString(nbDays));
			presentation.setAttribute("nbHours", Integer.toString(nbHours));

			Element meetings = new Element("meetings");

			presentation.addContent(meetings); 
			for(int m=0;m<attendees.size();m++){
				ArrayList<Integer> participants = attendees.get(m);

				//variables begin from 0 internally and from one outside the representation
				for(int i=0;i<participants.size();i++){
					participants.set(i, participants.get(i)+1);	
				}
				int meetingID = m+1;
				Element meeting = new Element("meeting");
				meetings.addContent(meeting);
				meeting.setAttribute("name",InstanceTokens.getMeetingNameFor(meetingID));
				meeting.setText(participants.toString());
			}

			Element agents = new Element("agents");
			presentation.addContent(agents); 
			// this.meetings is needed because the local element named meetings shadows the field.
			for(int a=0; a<this.meetings.size(); a++){
				ArrayList<Integer> meettings = this.meetings.get(a);

				//variables begin from 0 internally and from one outside the representation
				for(int i=0;i<meettings.size();i++){
					meettings.set(i, meettings.get(i)+1);	
				}
				int agentID = a+1;
				Element agent = new Element("agent");
				agents.addContent(agent);
				agent.setAttribute("name",InstanceTokens.getAgentNameFor(agentID));
				agent.setText(meettings.toString());
			}

			return presentation;		
		}

		@Override
		public void generate() {
			// Only PEAV passes this check, and a null mode is rejected too.
			if(mode!=Mode.PEAV)//only PEAV is handled
				throw new UnsupportedOperationException("Not yet implemented for "+mode);

			String path = directory.getPath();

			//		 Global experiment Configuration --------------------------------------------------
			Element experiments = new Element("experiments");
			Document confDocument = new Document(experiments);
			experiments.setAttribute("type","DCOP");
			experiments.setAttribute("benchmark",typeOfBenchmark);

			//		 Instances Configuration -----------------------------------------------------
			Element instances = new Element("instances");
			experiments.addContent(instances);
			instances.setAttribute("type","DCOP");
			instances.setAttribute("benchmark",typeOfBenchmark);
			instances.setAttribute("meetingsDuration", Integer.toString(meetingsDuration));
			instances.setAttribute("nbDays", Integer.toString(nbDays));
			instances.setAttribute("nbHours", Integer.toString(nbHours));
			instances.setAttribute("disponibility", Integer.toString(disponibility));
			String name = "MSP_";
			instances.setAttribute("name", name);
			//generation experiences according the different number of meetings
			for(int nbMeetings=minNbMeetings;nbMeetings<=maxNbMeetings;nbMeetings+=stepNbMeetings){
				for(int nbAgents=minNbAgents;nbAgents<=maxNbAgents;nbAgents+=stepNbAgents){
					String subDensity =InstanceTokens.getMeetingNameFor(nbMeetings)+"_"+InstanceTokens.getAgentNameFor(nbAgents);					
					//creation of the directory of the repository 
					File folder = new File(path+File.separator+subDensity);
					if(!folder.exists())
						folder.mkdir();
					//					Experiment GUIpresentation --------------------------
					Element dir = new Element("directory");
					dir.setAttribute("name", subDensity);
					dir.setAttribute("nbMeetings",Integer.toString(nbMeetings));
					dir.setAttribute("nbAgents",Integer.toString(nbAgents));
					dir.setAttribute("minAgentsPerMeeting",Integer.toString(minNbAgentsPerMeeting));
					dir.setAttribute("maxAgentsPerMeeting",Integer.toString(maxNbAgentsPerMeeting));	
					dir.setAttribute("stepAgentsPerMeeting", Integer.toString(stepNbAgentsPerMeeting));

					//generation according the number of agents that schedule each meeting
					for(int nbAperM=minNbAgentsPerMeeting;nbAperM<=maxNbAgentsPerMeeting;nbAperM+=stepNbAgentsPerMeeting){
						//creation of the directory of the repository 
						File subFolder = new File(directory+File.separator+subDensity+File.separator+nbAperM);
						if(!subFolder.exists())
							subFolder.mkdir();

						//generation according the number of instances required for each density
						for(int numInstance=1;numInstance<=nbInstances;numInstance++){
							Document document = new Document(generateInstance(numInstance, nbAgents, nbMeetings, nbAperM));
							save(subFolder.getPath(), name+numInstance+".xml", document);
						}			
					}
					// Set after the sweep, from the same count used to name the files.
					dir.setAttribute("nbInstances",Integer.toString(nbInstances));	
					instances.addContent(dir);
				}
			}

			// The configuration sits at the top of directory and lists every folder generated
			// above.
			String experimentsConfFileName="DiMES_"+nbInstances+".xml";
			saveXML(path,experimentsConfFileName,confDocument);
		}


		@Override
		public void run() {
			ResultPrinter solverResultsPrinter;
			
			ArrayList<String> keys=null;
			String filePath = this.experimentation.getParent();
			Document document = null;
			SAXBuilder sxb = new SAXBuilder();
			try {
				document = sxb.build(this.experimentation);
			} catch (Exception e) {
				throw new RuntimeException("cannot read " + this.experimentation, e);
			}
			Element xp = document.getRootElement();
			Element instances = xp.getChild("instances");

			List<Element> communications = xp.getChild("communications").getChildren();
			List<Element> algorithms = xp.getChild("algorithms").getChildren();

			// protocols and orderings are parallel arrays, one slot per algorithm element in
			// document order.
			String[]protocols = new String[algorithms.size()];
			String[] orderings = new String[algorithms.size()];
			int a=0;
			for(Iterator<Element> i = algorithms.iterator(); i.hasNext();) {
				Element algorithm = i.next();
				protocols[a] = algorithm.getText();
				orderings[a] = algorithm.getAttributeValue("AgentOrdering");
				a++;
			}
			// new Integer parses the text and throws NumberFormatException on a missing or
			// non-numeric attribute.
			int meetingDuration = new Integer(instances.getAttributeValue("meetingsDuration"));			
			int nbDays = new Integer(instances.getAttributeValue("nbDays"));	
			int nbHours = new Integer(instances.getAttributeValue("nbHours"));
			int disponibility= new Integer(instances.getAttributeValue("disponibility"));

			String  name = instances.getAttribute("name").getValue();

			for(Iterator<Element> it = communications.iterator(); it.hasNext();){
				Element comm = it.next();
				String commType=comm.getAttributeValue("type");
				String channelType=comm.getAttributeValue("channelType");
				int minURC=new Integer(comm.getAttributeValue("MinURC"));
				int maxURC=new Integer(comm.getAttributeValue("MaxURC"));
				int nbRun=new Integer(comm.getAttributeValue("NbRun"));
				long maxNCCCs = new Long(comm.getAttributeValue("MaxNCCCs"));

				// Each child is one directory element written by generate(), describing one
				// meeting and agent count pair.
				List<Element> lines = instances.getChildren();
				for(int l=0;l<lines.size();l++){				
					Element line = lines.get(l);
					int nbMeetings= new Integer(line.getAttributeValue("nbMeetings"));
					int nbAgents= new Integer(line.getAttributeValue("nbAgents"));
					int minAgentsPerMeet= new Integer(line.getAttributeValue("minAgentsPerMeeting"));

					int maxAgentsPerMeet= new Integer(line.getAttributeValue("maxAgentsPerMeeting"));
					int stepAgentsPerMeet= new Integer(line.getAttributeValue("stepAgentsPerMeeting"));
					int nbInstance = new Integer(line.getAttributeValue("nbInstances"));
					String problemsFolder=filePath+File.separator+line.getAttributeValue("name");
					String problem;
					// Results go to Results_nbInstances_nbRun, then communication_channel, then
					// the directory name, created one level at a time because mkdir makes only the
					// last level; failures are ignored.
					String resultsDirectory=filePath+File.separator+"Results"+"_"+nbInstance+"_"+nbRun;
					try{
						File f=new File(resultsDirectory);
						if (!f.exists())
							f.mkdir();
					}catch (Exception e) {}
					resultsDirectory+=File.separator+commType+ "_"+channelType;
					try{
						File f=new File(resultsDirectory);
						if (!f.exists())
							f.mkdir();
					}catch (Exception e) {}
					resultsDirectory+=File.separator+ line.getAttributeValue("name");
					try{
						File f=new File(resultsDirectory);
						if (!f.exists())
							f.mkdir();
					}catch (Exception e) {}

					// Per algorithm, the All_ file gets one row per run and the other file one
					// averaged row per attendees-per-meeting value.
					for(int p=0;p<protocols.length;p++){
						Logger allResults = new Logger (resultsDirectory,"All_"+protocols[p]+"-"+orderings[p]+".csv");
						Logger results = new Logger (resultsDirectory,protocols[p]+"-"+orderings[p]+".csv");

						for(agentsPerMeet=minAgentsPerMeet;agentsPerMeet<=maxAgentsPerMeet;agentsPerMeet+=stepAgentsPerMeet){
							HashMap<String, Double> densityStatistics =new HashMap<String, Double>(); 
							for(instance = 1; instance <= nbInstance; instance++){
								// Matches the folder layout of generate(), with a .bz2 suffix
								// added to the file name.
								problem = problemsFolder+File.separator+agentsPerMeet+File.separator+name+instance+".xml"+".bz2";
								HashMap<String, Double> instanceStatistics=new HashMap<String, Double>();		
								for(run=1; run <= nbRun; run++){
									// Every run builds a fresh problem and simulator, with message
									// delays bounded by minURC and maxURC and a cut-off in NCCCs.
									DisProblem disProb = new DisProblem(problem, protocols[p]);
									DisSolverSimulator solver = new DisSolverSimulator(disProb); 
									solver.setCutOffNCCCs(maxNCCCs);
									solver.addCommunicationMetric();
									solver.setMessageDelay(minURC, maxURC);

									solver.setCentralizedAO(AgentOrdering.getCentralizedAO(orderings[p]));
									solver.solve();		
									// Statistic keys come from the first solved run and fix the
									// column order for every row of this algorithm.
									if(keys==null)
										keys = disProb.master.getStatisticsKeys();
									HashMap<String, Double> runStatistics = solver.getStatistics();
									// The header is written once per algorithm, on its very first
									// run; it ends with "nbAgentsPerMeeting, " so the column row
									// starts with fixKeys.
									if(instance==1 && run==1 && agentsPerMeet==minAgentsPerMeet){
										String header="MeetingScheduling, ";
										
										header+="algorithm, "+protocols[p]+", "+"AgentOrdering"+", "+orderings[p]+"\n";
										header+="nbMeetings, "+nbMeetings+", "+"nbAgents"+", "+nbAgents+", ";
										header+="meetingsDuration, "+meetingDuration+", "+"nbDays"+", "+nbDays+", ";
										header+="nbHours, "+nbHours+", "+"disponibility"+", "+disponibility+", ";
										header+="nbInstances, "+nbInstance+", "+"NbRun"+", "+nbRun+"\n";
										header+="channelType, "+channelType+", "+"communication"+", "+commType+", ";
										header+="MinURC, "+minURC+", "+"MaxURC"+", "+maxURC+"\n\n";
										header+="nbAgentsPerMeeting, ";
										allResults.printToLogln(header+"instance"+", "+"NbRun"+", "+Tools.toString(keys));
										results.printToLogln(header+Tools.toString(keys));
									}
									allResults.printToLogln(agentsPerMeet+", "+instance+", "+run+", "+Tools.statisticsToString(keys, runStatistics));
									// Per-instance figures are accumulated over nbRun runs, then
									// averaged after this loop. The density line is built from those
									// instance figures averaged over nbInstance.
									instanceStatistics = Tools.merge(runStatistics,instanceStatistics);
									// Dropping the agents and requesting a collection frees memory
									// between runs.
									disProb.setAgents(null);
									System.gc();
								}
								Tools.average(instanceStatistics, nbRun);
								densityStatistics = Tools.merge(instanceStatistics, densityStatistics);
							}
							// Divides the summed per-instance averages by the instance count,
							// giving one row per attendees-per-meeting value.
							Tools.average(densityStatistics, nbInstance);			
							results.printToLogln(agentsPerMeet+", "+Tools.statisticsToString(keys, densityStatistics));
						}
	
						results.close();
						allResults.close();
						// Reset so that the next algorithm takes its keys from its own first run.
						keys=null;
					}
					//plot generation
					solverResultsPrinter = new ResultPrinter(protocols, orderings, nbHeaderLine);
					solverResultsPrinter.setFixKeys(fixKeys);
					ArrayList<String> paths = solverResultsPrinter.printToGnuPlot(resultsDirectory,"",commType);		
					solverResultsPrinter.plot(resultsDirectory,paths);

					// This combined header leaves out the algorithm, since printAllResults covers
					// every algorithm of this directory.
					String header="MeetingScheduling, ";
					header+="nbMeetings, "+nbMeetings+", "+"nbAgents"+", "+nbAgents+", ";
					header+="meetingsDuration, "+meetingDuration+", "+"nbDays"+", "+nbDays+", ";
					header+="nbHours, "+nbHours+", "+"disponibility"+", "+disponibility+", ";
					header+="nbInstances, "+nbInstance+", "+"NbRun"+", "+nbRun+"\n";
					header+="channelType, "+channelType+", "+"communication"+", "+commType+", ";
					header+="MinURC, "+minURC+", "+"MaxURC"+", "+maxURC;
					
					solverResultsPrinter.printAllResults(resultsDirectory,header);
				}
			}
		}
}
