package simulation.parser;

/**
 * Names the instance files give to their elements: the prefix of the kind followed by the number
 * or text of the element, as "A3" for agent 3.
 */
public class InstanceTokens {

	public static final String AGENT = "A";
	public static final String DOMAIN = "D";
	public static final String MEETING = "M";
	public static final String CONSTRAINT = "C";
	public static final String RELATION = "R";

	public static String getAgentNameFor(int id) {
		return AGENT + id;
	}

	public static String getDomainNameFor(int id) {
		return DOMAIN + id;
	}

	public static String getMeetingNameFor(int id) {
		return MEETING + id;
	}

	public static String getMeetingNameFor(String id) {
		return MEETING + id;
	}

	public static String getConstraintNameFor(int id) {
		return CONSTRAINT + id;
	}

	public static String getConstraintNameFor(String id) {
		return CONSTRAINT + id;
	}

	public static String getRelationNameFor(int id) {
		return RELATION + id;
	}

	/**
	 * The text of a domain of ascending values: a run of consecutive values is written a..b, a
	 * single value alone, separated by spaces. {0,1,2,3,5,7,8,9} gives "0..3 5 7..9".
	 */
	public static String domainToString(Integer[] values) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < values.length) {
			int j = i;
			while (j + 1 < values.length && values[j + 1] == values[j] + 1) {
				j++;
			}
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(values[i]);
			if (j > i) {
				sb.append("..").append(values[j]);
			}
			i = j + 1;
		}
		return sb.toString();
	}
}
