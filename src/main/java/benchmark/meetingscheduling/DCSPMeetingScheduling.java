/*
 * Generates random distributed meeting-scheduling instances as XML and runs a distributed-solver
 * simulator over them, writing per-run and averaged statistics. In generate, each combination of
 * meeting count, agent count, meetings per agent and grid size gets a new square Geography, and
 * then nbInstances instances. For each instance, calendars and places are drawn once, and
 * attendance is redrawn until every meeting has enough participants. That state (slots, places,
 * attendances) is then turned into agents, domains, variables, predicates, constraints and a GUI
 * summary. run reads an experiments file whose directory and instance attributes mirror what
 * generate writes, and replays every protocol, grid size, instance and run.
 */
package benchmark.meetingscheduling;

import benchmark.Generator;
import benchmark.ResultPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import kernel.order.AgentOrdering;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import simulation.DisProblem;
import simulation.DisSolverSimulator;
import simulation.parser.InstanceTokens;

import util.IntArray;
import util.Logger;
import util.Tools;

public class DCSPMeetingScheduling extends Generator {
    /**
     * When true, the generation steps print each meeting's place, the distance matrix between
     * places, the attendance tables and each agent's domain.
     */
    private boolean DEBUG = false;

    /**
     * Column label written first in every results header and handed to ResultPrinter as its fixed
     * key, so each result row starts with the grid size.
     */
    public static final String GRIDSIZE = "GridSize";
    public static final String fixKeys = GRIDSIZE;

    /**
     * Name of the predicate used by every intra-agent constraint; it is both the predicate's
     * declared name and each such constraint's reference.
     */
    private static final String ARRIVAL_TIME = "ArrivalTime";

    /**
     * Passed to ResultPrinter. The header that run writes before the column-name row spans four
     * lines: the algorithm line, the problem-parameter line, the communication line, and the blank
     * line that follows it.
     */
    public static int nbHeaderLine = 4;

    /**
     * Loop counters of run kept as static fields, so their current values are shared by every
     * object of this class.
     */
    private static int meetPerAgent;

    private static int gridSize;

    private static int instance;

    private static int run;

    /**
     * Number of instances written for each combination of meetings, agents, meetings per agent and
     * grid size; it also forms the experiments file name RandomMSP_<nbInstances>.xml.
     */
    private int nbInstances = 25; // instances par densité of constraints
    /**
     * The agent, meeting and meetings-per-agent ranges are inclusive min..max with the given step.
     * A step of 0 with min <= max never ends the matching loop in generate or run.
     */
    private int minNbAgents;
    private int maxNbAgents;
    private int stepNbAgents;

    private int minNbMeetings;
    private int maxNbMeetings;
    private int stepNbMeetings;

    private int minNbMeetingsPerAgent;
    private int maxNbMeetingsPerAgent;
    /**
     * Defaults to 0, so it must be set through setMeetingsPerAgentsProperties before generate is
     * called, or the meetings-per-agent loop will not terminate when min <= max.
     */
    private int stepNbMeetingsPerAgent = 0;

    /**
     * Source of random meeting places; generate replaces it with a new gridSize x gridSize
     * Geography for each grid size, and getGuiPresentation reads its rows and columns.
     */
    private Geography geography;

    // agents and the meetings they have to attend
    private short[][] attendances; // Matrice boolean récume toutes les participation de chaque agent pour chaque réunion.

    // determinate which meeting is in conflict with which meeting
    private short[][] meetingsAdjacences;

    /**
     * One calendar per agent, indexed from 0; getDomaines turns slot a-1 into the domain of agent
     * a, and generateCalendares replaces the whole array.
     */
    private Slot[] slots;

    // places where the meetings will be held
    private Place[] places;

    // le nombre de participants minimal pour une réunion
    private short minParticipantsPerMeet = 2;

    // duree d'une réunion
    private int meetingsDuration = 1;

    // where to store generated problems
    private File directory = new File("MSP");

    /**
     * nbDays, nbHours and disponibility are passed to Slot.generateWeek for every agent's calendar
     * and copied into the experiments file and the GUI presentation.
     */
    private int nbDays = 5;

    private int nbHours = 10;

    private int disponibility = 100;

    /**
     * Grid sizes are walked inclusively; the defaults 3..21 step 2 give the ten sizes 3, 5, ...,
     * 21.
     */
    private int minGridSize = 3;

    private int maxGridSize = 21;

    private int stepGridSize = 2;

    /**
     * mkdir creates only the last directory level, and its result is ignored, so the parent of the
     * target directory has to exist already.
     */
    public DCSPMeetingScheduling(File directory, int nbInstances, int meetingsDuration) {
        super("RandomMSP", "Complex", "TKC");
        this.directory = directory;
        if (!this.directory.isDirectory())
            this.directory.mkdir();
        this.nbInstances = nbInstances;
        this.meetingsDuration = meetingsDuration;
    }

    /**
     * Stores an explicit geography and set of calendars; generate later replaces geography for
     * each grid size, and generateInstance replaces slots.
     */
    public DCSPMeetingScheduling(File directory, int nbInstances, int meetingsDuration, int nbMeetings, int nbAgents,
            int nbMeetingsPerAgent, Geography geography, Slot[] slots) {
        this(directory, nbInstances, meetingsDuration);
        this.geography = geography;
        this.slots = slots;
        if (!this.directory.isDirectory())
            this.directory.mkdir();
    }

    /**
     * Fills every range needed by generate in one call, using the same setters a caller could use
     * separately.
     */
    public DCSPMeetingScheduling(File directory, int nbInstances, int meetingsDuration, int minNbMeetings, int maxNbMeetings,
            int stepNbMeetings, int minNbAgents, int maxNbAgents, int stepNbAgents, int minMeetingsPerAgent,
            int maxMeetingsPerAgent, int stepMeetingsPerAgent, int minGridSize, int maxGridSize, int stepGridSize,
            int nbDays, int nbHours, int disponibility) {
        this(directory, nbInstances, meetingsDuration);
        setMeetingsProperties(minNbMeetings, maxNbMeetings, stepNbMeetings);
        setAgentsProperties(minNbAgents, maxNbAgents, stepNbAgents);
        setMeetingsPerAgentsProperties(minMeetingsPerAgent, maxMeetingsPerAgent, stepMeetingsPerAgent);
        setGeographyProperties(minGridSize, maxGridSize, stepGridSize);
        setCalendarProperties(nbDays, nbHours, disponibility);
    }

    /**
     * Only delegates to the Generator file constructor; run reads the inherited experimentation
     * file.
     */
    public DCSPMeetingScheduling(File file) {
        super(file);
    }

    public void setMeetingsProperties(int minNbMeetings, int maxNbMeetings, int step) {
        this.minNbMeetings = minNbMeetings;
        this.maxNbMeetings = maxNbMeetings;
        stepNbMeetings = step;
    }

    public void setAgentsProperties(int minNbAgents, int maxNbAgents, int step) {
        this.minNbAgents = minNbAgents;
        this.maxNbAgents = maxNbAgents;
        stepNbAgents = step;
    }

    public void setMeetingsPerAgentsProperties(int min, int max, int step) {
        minNbMeetingsPerAgent = min;
        maxNbMeetingsPerAgent = max;
        stepNbMeetingsPerAgent = step;
    }

    public void setGeographyProperties(int minGridSize, int maxGridSize, int stepGridSize) {
        this.minGridSize = minGridSize;
        this.maxGridSize = maxGridSize;
        this.stepGridSize = stepGridSize;
    }

    public void setCalendarProperties(int nbDays, int nbHours, int disponibility) {
        this.nbDays = nbDays;
        this.nbHours = nbHours;
        this.disponibility = disponibility;
    }

    /**
     * Generate agent's calendars
     */
    public void generateCalendares(int nbAgents) {
        // Allocates a fresh array on each call, so the calendars from a previous instance are
        // dropped.
        slots = new Slot[nbAgents];
        for (int a = 0; a < nbAgents; a++)
            slots[a] = Slot.generateWeek(nbDays, nbHours, disponibility);
    }

    /**
     * Initialize
     * 
     * @param nbMeetings
     * @param nbAgents
     */
    private void initializer(int nbMeetings, int nbAgents) {
        // Both matrices are reallocated at the size of the current attempt, so every retry of
        // generateMeetings starts with no attendance and no conflict marks left from the previous
        // draw.
        attendances = new short[nbMeetings][nbAgents];
        for (int i = 0; i < attendances.length; i++)
            for (int j = 0; j < attendances[i].length; j++)
                attendances[i][j] = 0;

        meetingsAdjacences = new short[nbMeetings][nbMeetings];
        for (int i = 0; i < meetingsAdjacences.length; i++)
            for (int j = 0; j < meetingsAdjacences[i].length; j++)
                meetingsAdjacences[i][j] = 0;
    }

    /**
     * Select a place for each meeting
     */
    private void selectPlacesForMeetings(int nbMeetings) {
        // One independent random place per meeting, so several meetings may share a place;
        // getDistance and the intra-agent constraints depend on this array.
        places = new Place[nbMeetings];
        for (int p = 0; p < places.length; p++) {
            places[p] = geography.getRandomPlace();
            if (DEBUG)
                System.out.println("M" + (p + 1) + " will be hold at " + places[p]);
        }
        // The debug matrix prints the rounded-up distance for every ordered pair of meetings,
        // including 0 on the diagonal.
        if (DEBUG) {
            System.out.print("----------------------");
            for (int p = 0; p < places.length; p++)
                System.out.print("M" + (p + 1) + " ");
            System.out.println("");
            for (int p1 = 0; p1 < places.length; p1++) {
                System.out.print("M" + (p1 + 1) + " ");
                for (int p2 = 0; p2 < places.length; p2++) {
                    System.out.print(getDistance(p1, p2) + "  ");
                }
                System.out.println("");
            }
        }
    }

    /**
     * generate a random instance
     * 
     * @param nbMeetings
     * @param nbAgents
     * @param nbMeetingsPerAgent
     * @return true if every meeting has enough participants
     */
    private boolean generateMeetings(int nbMeetings, int nbAgents, int nbMeetingsPerAgent) {
        // Resets attendances and meetingsAdjacences before drawing; calendars and places set by
        // generateInstance are left untouched.
        initializer(nbMeetings, nbAgents);
        Random random = new Random();

        // Calculer le nombre de participants pour chaque réunion.
        short nbParticipantsPerMeet[] = new short[nbMeetings];
        for (int a = 0; a < nbParticipantsPerMeet.length; a++)
            nbParticipantsPerMeet[a] = 0;

        if (DEBUG)
            System.out.println("generate meetings:");

        // Every sorted set of nbMeetingsPerAgent distinct meeting indices; each agent will get a
        // different one. The list is rebuilt on every retry.
        ArrayList<int[]> combinations = getAllCombinations(nbMeetings, nbMeetingsPerAgent);
        // index holds the still-unused positions in combinations. After agent agId, only its first
        // index.length - agId entries are live, which gives sampling without replacement.
        int[] index = new int[combinations.size()];
        for (int i = 0; i < index.length; i++)
            index[i] = i;

        for (int agId = 0; agId < nbAgents; agId++) {
            // select randomly a meeting
            int selected = random.nextInt(index.length - agId);
            int[] meetings = combinations.get(index[selected]);
            // Moves the last live position into the used slot. For example, with index {0,1,2,3},
            // picking slot 1 for agent 0 leaves {0,3,2} live for agent 1.
            index[selected] = index[(index.length - agId) - 1]; // put the last index in the place of the removed value

            // affect the selected agent to these meetings
            for (int m_i = 0; m_i < meetings.length; m_i++) {
                // Attendance is indexed [meeting][agent]; because a combination holds distinct
                // meetings, every agent ends up attending exactly nbMeetingsPerAgent meetings.
                attendances[meetings[m_i]][agId] = 1;
                nbParticipantsPerMeet[meetings[m_i]]++;
                // determine the conflictualities
                for (int m_j = m_i + 1; m_j < meetings.length; m_j++) {
                    // Any two meetings that share an attendee are marked in both directions,
                    // keeping the matrix symmetric.
                    meetingsAdjacences[meetings[m_i]][meetings[m_j]] = 1;
                    meetingsAdjacences[meetings[m_j]][meetings[m_i]] = 1;
                }
            }
        }
        if (DEBUG)
            System.err.println(toString(nbAgents));

        // verifier combien de participants sur chaque réunion
        for (int a = 0; a < nbParticipantsPerMeet.length; a++)
            if (nbParticipantsPerMeet[a] < minParticipantsPerMeet)
                return false;

        if (DEBUG)
            println(nbAgents);

        // Reached only when every meeting has at least minParticipantsPerMeet attendees; with the
        // default of 2, each meeting yields at least one EQ constraint.
        return true;
    }

    /**
     * Prints the problem text and, for each agent, the domain built from its calendar; it needs
     * slots to be filled first.
     */
    protected void println(int nbAgents) {
        System.out.println(toString()); // problem
        // calendares + domaines
        for (int a = 0; a < nbAgents; a++) {
            String d = InstanceTokens.domainToString(slots[a].toIntDomain());
            System.out.println("A" + a + " : " + d);
        }
    }

    /**
     * Conver the actual instance to a text
     */
    public String toString(int nbAgents) {
        // Meetings and agents are printed 1-based (M1, A1) although they are stored 0-based;
        // places come from the places array, so selectPlacesForMeetings must have run.
        String ans = "------------------------------------------------------\n";
        ans += "Meeting\t | Location | Attending agents\n";
        for (int m = 0; m < attendances.length; m++) {
            ans += "M" + (m + 1) + "  \t |  " + places[m] + "   | ";
            int[] agents = getParticipantsOn(m);
            for (int a = 0; a < agents.length; a++) {
                ans += "A" + (agents[a] + 1);
                if (a < agents.length - 1)
                    ans += ", ";
            }
            ans += "\n";
        }
        ans += "------------------------------------------------------\n";
        ans += "Agents   | Meetings\n";
        for (int a = 0; a < nbAgents; a++) {
            ans += "A" + (a + 1) + "  \t |  ";
            int[] meetings = getMeetingsOf(a);
            for (int m = 0; m < meetings.length; m++) {
                ans += "M" + (meetings[m] + 1);
                if (m < meetings.length - 1)
                    ans += ", ";
            }
            ans += "\n";
        }
        ans += "------------------------------------------------------\n";
        return ans;
    }

    /**
     * Create a random DisCSP instance for the meeting scheduling problem
     * 
     * @param nbMeetings
     * @param nbAgents
     * @param nbMeetingsPerAgent
     */
    private Element generateInstance(int nbMeetings, int nbAgents, int nbMeetingsPerAgent) {
        // on s'assure qu'on peut générer le problème
        if (Tools.C(nbAgents, minParticipantsPerMeet) < nbMeetings)
            throw new UnsupportedOperationException(
                    "\nImpossible to generate this problem:\nnot enough agent!!\n" + "nbMeetings = " + nbMeetings
                            + "\n" + "nbAgents" + " = " + nbAgents + "\n" + "nbMeetingsPerAgent" + " = " + nbMeetingsPerAgent);
        // These guards reject the parameters before anything random is drawn. generateMeetings
        // also needs getAllCombinations to produce at least nbAgents combinations so that each
        // agent gets a distinct one.
        if (Tools.C(nbMeetings, nbMeetingsPerAgent) < nbAgents)
            throw new UnsupportedOperationException(
                    "\nImpossible to generate this problem:\nnot enough agent!!\n" + "nbMeetings = " + nbMeetings
                            + "\n" + "nbAgents" + " = " + nbAgents + "\n" + "nbMeetingsPerAgent" + " = " + nbMeetingsPerAgent);

        // Calendars and places are drawn once per instance; the retry loop below only redraws
        // attendance.
        generateCalendares(nbAgents);
        selectPlacesForMeetings(nbMeetings);
        // The result of each attempt is checked at the top of the next pass, which returns the
        // built instance. Once the counter passes 1000000, the loop gives up.
        int i = 0;
        boolean uniform = false;
        do {
            if (uniform)
                return getInstance(nbMeetings, nbAgents, nbMeetingsPerAgent);
            i++;
            uniform = generateMeetings(nbMeetings, nbAgents, nbMeetingsPerAgent);
        } while (i <= 1000000);
        // if i > 1000000 => no solution for this instance
        // successive execution will not produce a uniform problem
        // (in particular if the ratio nbMeetingsPerAgent/nbMeetings or
        // nbMeetingsPerAgent/nbAgents at is max)
        System.err.println(toString(nbAgents));
        // Reached only after the attempts run out; the last attempt's tables have already been
        // printed to standard error for inspection.
        throw new UnsupportedOperationException(
                "\nYou can not generate a uniform Meeting scheduling Problem with\n" + "nbMeetings = " + nbMeetings + "\n"
                        + "nbAgents" + " = " + nbAgents + "\n" + "nbMeetingsPerAgent" + " = " + nbMeetingsPerAgent);
    }

    /**
     * Build the XML element of the current instance
     * 
     * @param nbMeetings
     * @param nbAgents
     * @param nbMeetingsPerAgent
     */
    public Element getInstance(int nbMeetings, int nbAgents, int nbMeetingsPerAgent) {
        // Requires slots, places and attendances from the current generation. Children are added
        // in a fixed order: presentation, agents, domains, variables, predicates, constraints,
        // then the GUI summary.
        Element instance = new Element("instance");
        instance.addContent(getPresentation(nbInstances, "DisCSP"));
        instance.addContent(getAgents(nbAgents));
        instance.addContent(getDomaines(nbAgents));
        instance.addContent(getVariables(nbMeetings, nbAgents, nbMeetingsPerAgent));
        instance.addContent(getPredicates());
        instance.addContent(getConstraints(nbAgents));

        Element gui = getGuiPresentation(nbMeetings, nbAgents, nbMeetingsPerAgent);
        instance.addContent(gui);
        return instance;
    }

    /**
     * Summary of the instance: generation parameters, grid dimensions, each meeting's 1-based
     * attendees and each agent's 1-based meetings, all read from attendances.
     */
    private Element getGuiPresentation(int nbMeetings, int nbAgents, int nbMeetingsPerAgent) {
        Element presentation = new Element("GuiPresentation");
        presentation.setAttribute("name", "RandomMSP");
        presentation.setAttribute("type", "DisCSP");
        presentation.setAttribute("benchmark", typeOfBenchmark);
        presentation.setAttribute("name", "RandomMSP");
        presentation.setAttribute("nbMeetings", Integer.toString(nbMeetings));
        presentation.setAttribute("nbAgents", Integer.toString(nbAgents));
        presentation.setAttribute("nbMeetingsPerAgent", Integer.toString(nbMeetingsPerAgent));
        presentation.setAttribute("disponibility", Integer.toString(disponibility));
        presentation.setAttribute("nbDays", Integer.toString(nbDays));
        presentation.setAttribute("nbHours", Integer.toString(nbHours));
        // x_axis takes the geography's row count and y_axis its column count.
        presentation.setAttribute("x_axis", Integer.toString(geography.getRows()));
        presentation.setAttribute("y_axis", Integer.toString(geography.getColumns()));

        // meetings
        Element meetings = new Element("meetings");
        presentation.addContent(meetings);
        for (int m = 0; m < nbMeetings; m++) {
            Element meeting = new Element("meeting");
            meetings.addContent(meeting);
            meeting.setAttribute("name", InstanceTokens.getMeetingNameFor(m + 1));
            IntArray agents = new IntArray();
            for (int a = 0; a < nbAgents; a++)
                if (attendances[m][a] == 1)
                    agents.add(a + 1);
            meeting.setText(agents.toString());
        }

        // agents
        Element agents = new Element("agents");
        presentation.addContent(agents);
        for (int a = 0; a < nbAgents; a++) {
            Element agent = new Element("agent");
            agents.addContent(agent);
            agent.setAttribute("name", InstanceTokens.getAgentNameFor(a + 1));
            IntArray meets = new IntArray();
            for (int m = 0; m < nbMeetings; m++)
                if (attendances[m][a] == 1)
                    meets.add(m + 1);
            agent.setText(meets.toString());
        }
        return presentation;
    }

    /**
     * Generate the agents Element
     * 
     * @param nbAgents
     */
    private Element getAgents(int nbAgents) {
        // Agents are numbered from 1, and each is named through InstanceTokens so that variables
        // and domains can refer to it by the same name.
        Element agents = new Element("agents");
        agents.setAttribute("nbAgents", Integer.toString(nbAgents));
        for (int id = 1; id <= nbAgents; id++) {
            Element agent = new Element("agent");
            agent.setAttribute("name", InstanceTokens.getAgentNameFor(id));
            agent.setAttribute("id", Integer.toString(id));
            agent.setAttribute("description", "agent" + id);
            agents.addContent(agent);
        }
        return agents;
    }

    /**
     * Generate the domain Element
     * 
     * @param nbAgents
     */
    private Element getDomaines(int nbAgents) {
        // One domain per agent, built from that agent's calendar; nbValues is the length of the
        // converted array.
        Element domains = new Element("domains");
        domains.setAttribute("nbDomains", Integer.toString(nbAgents));
        for (int agId = 1; agId <= nbAgents; agId++) {
            Element domain = new Element("domain");
            domain.setAttribute("name", InstanceTokens.getDomainNameFor(agId));
            Integer[] values = slots[agId - 1].toIntDomain();
            domain.setAttribute("nbValues", Integer.toString(values.length));
            domain.setText(InstanceTokens.domainToString(values));
            domains.addContent(domain);
        }
        return domains;
    }

    /**
     * Generate the variable Element : un variable pour chaque couple (a,m) tel que
     * l'agent a paritcipe a la reunion m
     * 
     * @param nbMeetings
     * @param nbAgents
     * @param nbMeetingsPerAgent
     */
    private Element getVariables(int nbMeetings, int nbAgents, int nbMeetingsPerAgent) {
        Element variables = new Element("variables");
        // Equals the number of attendance marks, because generateMeetings gives each agent exactly
        // nbMeetingsPerAgent meetings; for example, 5 agents with 3 meetings each gives 15
        // variables.
        variables
                .setAttribute("nbVariables", "" + (nbAgents * nbMeetingsPerAgent));
        for (int a = 0; a < nbAgents; a++) {
            int agId = a + 1;
            // One variable per (agent, meeting) pair with attendance 1, all sharing the agent's
            // domain, so every meeting of an agent takes a value from that agent's calendar.
            for (int m = 0; m < nbMeetings; m++) {
                int meeting = m + 1;
                if (attendances[m][a] == 1) {
                    Element variable = new Element("variable");
                    variable.setAttribute("agent", InstanceTokens.getAgentNameFor(agId));
                    // The name joins the token that InstanceTokens.getMeetingNameFor gives for the
                    // agent number with the 1-based meeting number; the constraint scopes below
                    // refer to variables the same way.
                    variable.setAttribute("name",
                            InstanceTokens.getMeetingNameFor(agId) + "." + meeting);
                    // The id is the 1-based meeting number, so every attendee's copy of meeting 3
                    // carries id 3.
                    variable.setAttribute("id", Integer.toString(meeting));
                    variable.setAttribute("domain", InstanceTokens.getDomainNameFor(agId));
                    variable.setAttribute("description", "M_" + meeting);
                    variables.addContent(variable);
                }
            }
        }
        return variables;
    }

    /**
     * Generate predicates
     */
    private Element getPredicates() {
        // Declares the two relations the constraints refer to; nbPredicates is read from the
        // content count after both are added, giving 2.
        Element predicates = new Element("predicates");

        // ArrivalTime(X, Y, cst)
        Element nePredicate = new Element("predicate");
        nePredicate.setAttribute("name", ARRIVAL_TIME);
        Element neParameters = new Element("parameters");
        neParameters.setText("int X int Y int cst");
        nePredicate.addContent(neParameters);
        Element neExpression = new Element("expression");
        Element neFunctional = new Element("functional");
        // The two times must differ by at least cst in absolute value, whichever meeting comes
        // first.
        neFunctional.setText("ge(abs(sub(X,Y)), cst) ");
        neExpression.addContent(neFunctional);
        nePredicate.addContent(neExpression);
        predicates.addContent(nePredicate);

        // EQ(X, Y)
        Element eqPredicate = new Element("predicate");
        eqPredicate.setAttribute("name", "EQ");
        Element eqParameters = new Element("parameters");
        eqParameters.setText("int X int Y ");
        eqPredicate.addContent(eqParameters);
        Element eqExpression = new Element("expression");
        Element eqFunctional = new Element("functional");
        // Plain equality, used so that every attendee's copy of a meeting takes the same value.
        eqFunctional.setText("eq(X, Y)");
        eqExpression.addContent(eqFunctional);
        eqPredicate.addContent(eqExpression);
        predicates.addContent(eqPredicate);

        predicates
                .setAttribute("nbPredicates", Integer.toString(predicates.getContentSize()));
        return predicates;
    }

    /**
     * Generate the constraint Element
     * 
     * @param nbAgents
     */
    private Element getConstraints(int nbAgents) {
        // The constraint counter runs across both loops, so the intra-agent names continue
        // numbering after the inter-agent ones, and nbConstraints is the total.
        Element constraints = new Element("constraints");
        int nbConstraints = 0;

        for (int m = 0; m < attendances.length; m++) {
            int meeting = m + 1;
            // contraintes inter-agents
            int[] agents = getParticipantsOn(m); // List of the participent of a meeting
            // Every unordered pair of a meeting's participants gets one EQ constraint; a meeting
            // with 4 attendees yields 6.
            for (int i = 0; i < agents.length - 1; i++) {
                for (int j = i + 1; j < agents.length; j++) {
                    int Ai = agents[i] + 1;
                    int Aj = agents[j] + 1;
                    Element constraint = new Element("constraint");
                    constraint.setAttribute("name", InstanceTokens.getConstraintNameFor(nbConstraints));
                    // constraintsModel is inherited from Generator and applied to every constraint
                    // of both kinds.
                    constraint.setAttribute("model", constraintsModel);
                    constraint.setAttribute("arity", "2");
                    String scope = InstanceTokens.getMeetingNameFor(Ai) + "."
                            + meeting + " " + InstanceTokens.getMeetingNameFor(Aj) + "." + meeting;
                    constraint.setAttribute("scope", scope);
                    constraint.setAttribute("reference", "EQ");
                    Element parameters = new Element("parameters");
                    parameters.setText(scope + " ");
                    constraint.addContent(parameters);
                    constraints.addContent(constraint);
                    nbConstraints++;
                }
            }
        }

        for (int a = 0; a < nbAgents; a++) {
            // contraintes intra-agent
            int[] meetings = getMeetingsOf(a);
            // Every unordered pair of an agent's meetings gets one ArrivalTime constraint; an
            // agent with 3 meetings yields 3.
            for (int i = 0; i < meetings.length - 1; i++) {
                for (int j = i + 1; j < meetings.length; j++) {
                    int m_i = meetings[i];
                    int m_j = meetings[j];
                    Element constraint = new Element("constraint");
                    constraint.setAttribute("name", "C" + nbConstraints);
                    constraint.setAttribute("model", constraintsModel);
                    constraint.setAttribute("arity", "2");
                    constraint.setAttribute("scope", "M" + (a + 1) + "." + (m_i + 1) + " M" + (a + 1)
                            + "." + (m_j + 1));
                    constraint.setAttribute("reference", ARRIVAL_TIME);
                    Element parameters = new Element("parameters");
                    // Minimum gap between the two meetings: the meeting length plus the rounded-up
                    // travel distance. With duration 1 and distance 2.3, dd = 1 + 3 = 4, so times
                    // 5 and 9 satisfy it but 5 and 8 do not.
                    int dd = meetingsDuration + getDistance(m_i, m_j);
                    parameters.setText("M" + (a + 1) + "." + (m_i + 1) + " M" + (a + 1)
                            + "." + (m_j + 1) + " " + dd);
                    constraint.addContent(parameters);
                    constraints.addContent(constraint);
                    nbConstraints++;
                }
            }
        }
        constraints
                .setAttribute("nbConstraints", nbConstraints + "");

        return constraints;
    }

    /**
     * Rounds the distance between the two meeting places up to a whole number: 2.3 gives 3, while
     * 2.0 stays 2. Place.distance returns a double.
     */
    private int getDistance(int m_i, int m_j) {
        double distance = places[m_i].distance(places[m_j]);
        if (distance % 1d != 0)
            return (int) distance + 1;
        return (int) distance;
    }

    /**
     * Returns the agent's meetings as 0-based indices in ascending order, scanning one column of
     * attendances.
     */
    private int[] getMeetingsOf(int a) {
        IntArray meetings = new IntArray();
        for (int m = 0; m < attendances.length; m++) {
            if (attendances[m][a] == 1)
                meetings.add(m);
        }
        return meetings.getArray();
    }

    /**
     * Returns the meeting's attendees as 0-based agent indices in ascending order.
     */
    private int[] getParticipantsOn(int m) {
        IntArray agents = new IntArray();
        for (int a = 0; a < attendances[m].length; a++) {
            if (attendances[m][a] == 1)
                agents.add(a);
        }
        return agents.getArray();
    }

    /**
     * Every points in the overall grid will be considered as (x,y).
     */
    @Override
    public void generate() {
        // Problems go under directory/M-<meetings>_A-<agents>/<meetings per agent>/<grid
        // size>/MSP_<i>.xml. The experiments document written at the end lists one directory
        // element per meetings/agents pair, which run reads back.
        String path = directory.getPath();

        Element experiments = new Element("experiments");
        Document confDocument = new Document(experiments);
        experiments.setAttribute("type", "DisCSP");
        experiments.setAttribute("benchmark", typeOfBenchmark);

        Element instances = new Element("instances");
        experiments.addContent(instances);

        instances.setAttribute("type", "DisCSP");
        instances.setAttribute("benchmark", typeOfBenchmark);
        instances.setAttribute("meetingsDuration", meetingsDuration + "");
        instances.setAttribute("nbDays", nbDays + "");
        instances.setAttribute("nbHours", nbHours + "");
        instances.setAttribute("disponibility", disponibility + "");
        String name = "MSP_";
        instances.setAttribute("name", name);

        // For example, meetings 10..20 step 5 and agents 20..30 step 10 give six directories, such
        // as M-10_A-20.
        for (int nbMeetings = minNbMeetings; nbMeetings <= maxNbMeetings; nbMeetings += stepNbMeetings) {
            for (int nbAgents = minNbAgents; nbAgents <= maxNbAgents; nbAgents += stepNbAgents) {
                String subDensity = "M-" + nbMeetings + "_A-" + nbAgents;
                File f = new File(path + File.separator + subDensity);
                if (!f.exists())
                    f.mkdir();
                Element dir = new Element("directory");
                dir.setAttribute("name", subDensity);
                dir.setAttribute("nbMeetings", nbMeetings + "");
                dir.setAttribute("nbAgents", nbAgents + "");
                // The meetings-per-agent and grid-size ranges are stored per directory, not per
                // folder; run rebuilds the same nested loops from these attributes.
                dir.setAttribute("minMeetingPerAgents", minNbMeetingsPerAgent + "");
                dir.setAttribute("maxMeetingPerAgents", maxNbMeetingsPerAgent + "");
                dir.setAttribute("stepMeetingPerAgents", stepNbMeetingsPerAgent + "");
                Element subDir = new Element("subDirectory");
                subDir.setAttribute("minGridSize", minGridSize + "");
                subDir.setAttribute("maxGridSize", maxGridSize + "");
                subDir.setAttribute("stepGridSize", stepGridSize + "");
                subDir.setAttribute("nbInstances", nbInstances + "");
                dir.addContent(subDir);

                for (int nbMperA = minNbMeetingsPerAgent; nbMperA <= maxNbMeetingsPerAgent; nbMperA += stepNbMeetingsPerAgent) {
                    File subf = new File(f.getAbsolutePath() + File.separator + nbMperA);
                    if (!subf.exists())
                        subf.mkdir();
                    for (int gridSize = minGridSize; gridSize <= maxGridSize; gridSize += stepGridSize) {
                        // A new random geography is created for each grid size; every instance in
                        // that folder draws its places from it.
                        this.geography = new Geography(gridSize, gridSize);
                        File subsubf = new File(subf.getAbsolutePath() + File.separator + gridSize);
                        if (!subsubf.exists())
                            subsubf.mkdir();
                        dir.setAttribute("maxMeetingPerAgents", maxNbMeetingsPerAgent + "");
                        for (int i = 0; i < nbInstances; i++) {
                            // Each call draws new calendars, places and attendance. It can throw
                            // UnsupportedOperationException, which stops the whole generation.
                            Document document = new Document(generateInstance(nbMeetings, nbAgents, nbMperA));
                            save(subsubf.getPath(), name + (i + 1) + ".xml", document);
                        }
                    }
                }
                instances.addContent(dir);
            }
        }
        // The experiments file sits at the root of directory, next to the M-*_A-* folders.
        String experimentsConfFileName = "RandomMSP_" + nbInstances + ".xml";
        saveXML(path, experimentsConfFileName, confDocument);
    }

    /**
     * Run DisCSP simulator
     */
    @Override
    public void run() {
        // Statistic names are captured from the first solved problem of each protocol and reset
        // afterwards, so every protocol's headers use its own key list.
        ArrayList<String> keys = null;
        // Problem folders are resolved relative to the folder containing the experiments file, so
        // that file must sit where generate placed it.
        String filePath = experimentation.getParent();

        Document document = null;
        SAXBuilder sxb = new SAXBuilder();
        try {
            // Any parse failure is wrapped in a RuntimeException that names the file.
            document = sxb.build(experimentation);
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + experimentation, e);
        }
        Element xp = document.getRootElement();
        Element instances = xp.getChild("instances");
        List<Element> communications = xp.getChild("communications").getChildren();
        List<Element> algorithms = xp.getChild("algorithms").getChildren();

        String protocols[] = new String[algorithms.size()];
        String orderings[] = new String[algorithms.size()];
        int a = 0;
        // algorithms gives protocols and orderings index by index, so protocols[p] always runs
        // with orderings[p].
        for (Iterator<Element> it = algorithms.iterator(); it.hasNext(); a++) {
            Element algorithm = it.next();
            protocols[a] = algorithm.getText();
            orderings[a] = algorithm.getAttributeValue("AgentOrdering");
        }

        // These calendar settings are read back only to be written into result headers; the
        // problems themselves already hold the generated domains.
        int meetingDuration = new Integer(instances.getAttributeValue("meetingsDuration"));
        int nbDays = new Integer(instances.getAttributeValue("nbDays"));
        int nbHours = new Integer(instances.getAttributeValue("nbHours"));
        int disponibility = new Integer(instances.getAttributeValue("disponibility"));
        String name = instances.getAttribute("name").getValue();

        for (Iterator<Element> it = communications.iterator(); it.hasNext();) {
            // parametre de la communication
            Element comm = it.next();
            String commType = comm.getAttributeValue("type");
            String channelType = comm.getAttributeValue("channelType");
            int minURC = new Integer(comm.getAttributeValue("MinURC"));
            int maxURC = new Integer(comm.getAttributeValue("MaxURC"));
            // NbRun is the number of repeated simulations of each problem file, and MaxNCCCs is
            // passed on as the solver cutoff.
            int nbRun = new Integer(comm.getAttributeValue("NbRun"));
            long maxNCCCs = new Long(comm.getAttributeValue("MaxNCCCs"));

            List<Element> lines = instances.getChildren();
            // Each directory element matches one M-<meetings>_A-<agents> folder written by
            // generate.
            for (Element line : lines) { // directory
                int nbMeetings = new Integer(line.getAttributeValue("nbMeetings"));
                int nbAgents = new Integer(line.getAttributeValue("nbAgents"));
                int minMeetPerAgent = new Integer(line.getAttributeValue("minMeetingPerAgents"));
                int maxMeetPerAgent = new Integer(line.getAttributeValue("maxMeetingPerAgents"));
                int stepMeetPerAgent = new Integer(line.getAttributeValue("stepMeetingPerAgents"));

                Element subline = line.getChild("subDirectory");

                int minGridSize = new Integer(subline.getAttributeValue("minGridSize"));
                int maxGridSize = new Integer(subline.getAttributeValue("maxGridSize"));
                int stepGridSize = new Integer(subline.getAttributeValue("stepGridSize"));
                int nbInstance = new Integer(subline.getAttributeValue("nbInstances"));

                String problemsFolder = filePath + File.separator + line.getAttributeValue("name");

                // Results are nested as
                // Results_<nbInstance>_<nbRun>/<commType>_<channelType>/<directory>/<meetings per
                // agent>; for example, 25 instances and 10 runs give Results_25_10. Failures while
                // creating folders are ignored.
                String resultsDirectory = filePath + File.separator + "Results" + "_"
                        + nbInstance + "_" + nbRun;
                try {
                    File f = new File(resultsDirectory);
                    if (!f.exists())
                        f.mkdir();
                } catch (Exception e) {
                }

                resultsDirectory = resultsDirectory + File.separator + commType + "_" + channelType;

                try {
                    File f = new File(resultsDirectory);
                    if (!f.exists())
                        f.mkdir();
                } catch (Exception e) {
                }

                String subFolder = resultsDirectory + File.separator + line.getAttributeValue("name");
                try {
                    File f = new File(subFolder);
                    if (!f.exists())
                        f.mkdir();
                } catch (Exception e) {
                }

                // Assigns the static meetPerAgent field, so the current value is visible to every
                // object of this class while the loop runs.
                for (meetPerAgent = minMeetPerAgent; meetPerAgent <= maxMeetPerAgent; meetPerAgent += stepMeetPerAgent) {
                    String subsubFolder = subFolder + File.separator + meetPerAgent;
                    try {
                        File f = new File(subsubFolder);
                        if (!f.exists())
                            f.mkdir();
                    } catch (Exception e) {
                    }

                    // Each protocol writes two CSV files per meetings-per-agent folder: All_* with
                    // one row per run, and the plain file with one averaged row per grid size.
                    for (int p = 0; p < protocols.length; p++) {
                        // for the computation for this instance
                        Logger allResults = new Logger(subsubFolder, "All_" + protocols[p] + "-" + orderings[p] + ".csv");
                        // for the computation for this instance: mean results
                        Logger results = new Logger(subsubFolder, protocols[p] + "-" + orderings[p] + ".csv");
                        // densityStatistics starts empty for each grid size, so each averaged row
                        // covers only that size's instances.
                        for (gridSize = minGridSize; gridSize <= maxGridSize; gridSize += stepGridSize) {
                            HashMap<String, Double> densityStatistics = new HashMap<>();
                            for (instance = 1; instance <= nbInstance; instance++) {
                                // Mirrors the generate layout of <directory>/<meetings per
                                // agent>/<grid size>/ with the name prefix and instance number,
                                // but looks for files ending in .xml.bz2.
                                String problem = problemsFolder + File.separator + meetPerAgent + File.separator + gridSize
                                        + File.separator + name + instance + ".xml.bz2";
                                // mean results for this instance
                                HashMap<String, Double> instanceStatistics = new HashMap<>();

                                // run the algorithm on the same instance nbRun times
                                for (run = 1; run <= nbRun; run++) {
                                    // construct the simulation
                                    DisProblem disProb = new DisProblem(problem, protocols[p]);
                                    // A new problem and simulator are built for every run. They
                                    // are configured with the NCCC cutoff, communication metrics,
                                    // message delays between MinURC and MaxURC, and the protocol's
                                    // centralized ordering before solve.
                                    DisSolverSimulator solver = new DisSolverSimulator(disProb);
                                    solver.setCutOffNCCCs(maxNCCCs);
                                    solver.addCommunicationMetric();
                                    solver.setMessageDelay(minURC, maxURC);
                                    solver.setCentralizedAO(AgentOrdering.getCentralizedAO(orderings[p]));

                                    solver.solve();
                                    // Keys come from the problem's master after the first solve
                                    // and are reused for every later row of this protocol.
                                    if (keys == null) {
                                        keys = disProb.master.getStatisticsKeys();
                                    }

                                    // get statistics and print it
                                    HashMap<String, Double> runStatistics = solver.getStatistics();

                                    // statistics file prologs
                                    if (instance == 1 && run == 1 && gridSize == minGridSize) {
                                        // The header is written once per protocol file, at the
                                        // first run of the first instance at the smallest grid
                                        // size. Its four lines are followed by the GridSize column
                                        // label and the statistic names.
                                        String header = "RandomMSP" + ", ";
                                        header += "algorithm" + ", " + protocols[p] + ", " + "AgentOrdering" + ", "
                                                + orderings[p] + "\n";
                                        header += "nbMeetings" + ", " + nbMeetings + ", " + "nbAgents" + ", "
                                                + nbAgents + ", ";
                                        header += "meetingsDuration" + ", " + meetingDuration + ", " + "nbDays"
                                                + ", " + nbDays + ", ";
                                        header += "nbHours" + ", " + nbHours + ", " + "disponibility" + ", "
                                                + disponibility + ", ";
                                        header += "nbInstances" + ", " + nbInstance + ", " + "NbRun" + ", " + nbRun + "\n";
                                        header += "channelType" + ", " + channelType + ", " + "communication" + ", "
                                                + commType + ", ";
                                        header += "MinURC" + ", " + minURC + ", " + "MaxURC" + ", " + maxURC + ", ";
                                        header += "nbMeetingsPerAgent" + ", " + meetPerAgent + "\n\n";
                                        header += GRIDSIZE + ", ";
                                        allResults.printToLogln(header + "instance" + ", " + "NbRun" + ", " + Tools.toString(keys));
                                        results.printToLogln(header + Tools.toString(keys));
                                    }
                                    // One row per run: grid size, instance number, run number,
                                    // then the statistics in key order.
                                    allResults.printToLogln((gridSize) + ", " + instance + ", " + run + ", "
                                            + Tools.statisticsToString(keys, runStatistics));
                                    // Run statistics are combined into the instance totals; after
                                    // the loop, Tools.average is applied with nbRun to form the
                                    // instance mean.
                                    instanceStatistics = Tools.merge(runStatistics, instanceStatistics);
                                    // Drops the problem's agents and requests a collection before
                                    // the next run builds a new simulation.
                                    disProb.setAgents(null);
                                    System.gc();
                                }
                                Tools.average(instanceStatistics, nbRun);
                                densityStatistics = Tools.merge(instanceStatistics, densityStatistics);
                            }
                            // The instance means are combined and then averaged over nbInstance,
                            // giving the single row printed for this grid size.
                            Tools.average(densityStatistics, nbInstance);
                            results.printToLogln((gridSize) + ", " + Tools.statisticsToString(keys, densityStatistics));
                        }

                        results.close();
                        allResults.close();

                        // reinitalisation of the statistics keys.
                        keys = null;
                    }
                    // After every protocol has written its CSV files, the printer reads them from
                    // this folder, keyed by grid size, and produces plot files and a combined
                    // results file under the header built below.
                    ResultPrinter printer = new ResultPrinter(protocols, orderings, nbHeaderLine);
                    printer.setFixKeys(GRIDSIZE);
                    ArrayList<String> paths = printer.printToGnuPlot(subsubFolder, "", commType);
                    printer.plot(subsubFolder, paths);

                    String header = "RandomMSP" + ", ";
                    header += "nbMeetings" + ", " + nbMeetings + ", " + "nbAgents" + ", ";
                    header += nbAgents + ", ";
                    header += "meetingsDuration" + ", " + meetingDuration + ", " + "nbDays" + ", " + nbDays + ", ";
                    header += "nbHours" + ", " + nbHours + ", " + "disponibility" + ", ";
                    header += disponibility + ", ";
                    header += "nbInstances" + ", " + nbInstance + ", " + "NbRun" + ", " + nbRun + "\n";
                    header += "channelType" + ", " + channelType + ", " + "communication" + ", ";
                    header += commType + ", ";
                    header += "MinURC" + ", " + minURC + ", " + "MaxURC" + ", ";
                    header += maxURC + ", " + "nbMeetingsPerAgent" + ", " + meetPerAgent;
                    printer.printAllResults(subsubFolder, header);
                }
            }
        }
    }

    /**
     * Advances combination in place to the next sorted k-subset of 0..n-1 in lexicographic order,
     * returning false after the last one. Position i may hold at most n - k + i. For n = 4 and k =
     * 2: [0,3] overflows position 1, carries to [1,4], and is reset to [1,2]; from [2,3], position
     * 0 reaches 3 > 2, so the call returns false.
     */
    public static boolean nextCombination(int[] combination, int n) {
        // Needs at least one element; an empty array makes this index -1 and the first access
        // throws ArrayIndexOutOfBoundsException.
        int i = combination.length - 1;
        // if possible, change the least significant number
        combination[i]++;
        // overflow
        while (i > 0 && combination[i] >= n - combination.length + 1 + i) {
            // Carry into the next more significant position while the current one exceeds its
            // maximum n - k + i.
            i--;
            // if possible, change the next digit
            combination[i]++;
        }
        // cannot change the least digit
        if (combination[0] > n - combination.length)
            return false;

        // reorganisation
        for (i++; i < combination.length; i++)
            combination[i] = combination[i - 1] + 1;
        // Each position after the one that was increased is reset to its predecessor plus one,
        // which gives the smallest combination with that prefix.
        return true;
    }

    /**
     * @param nbMeetings
     * @param nbMeetingsPerAgent
     * @return set of all combination over nbmeet for nbperagents
     */
    public static ArrayList<int[]> getAllCombinations(int nbMeetings, int nbMeetingsPerAgent) {
        // Starts from [0, 1, ..., k-1] and collects every successor; n = 4 and k = 2 give [0,1],
        // [0,2], [0,3], [1,2], [1,3], [2,3].
        ArrayList<int[]> list = new ArrayList<>();

        int[] combination = new int[nbMeetingsPerAgent];
        // minimum combination
        for (int i = 0; i < nbMeetingsPerAgent; i++)
            combination[i] = i;

        do {
            // A clone is stored because nextCombination mutates the same array, which would
            // otherwise change entries already in the list.
            list.add(combination.clone());
        } while (nextCombination(combination, nbMeetings));

        return list;
    }

}
