package com.prirazo.jira.plugins.workflowToolbox.parser;

/**
 * Token literal values and constants.
 */
public interface ParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int DIGITS = 6;
  /** RegularExpression Id. */
  int DIGIT = 7;
  /** RegularExpression Id. */
  int DATE_LITERAL = 8;
  /** RegularExpression Id. */
  int TIME_LITERAL = 9;
  /** RegularExpression Id. */
  int COMMA = 10;
  /** RegularExpression Id. */
  int PLUS = 11;
  /** RegularExpression Id. */
  int MINUS = 12;
  /** RegularExpression Id. */
  int TIMES = 13;
  /** RegularExpression Id. */
  int DIVIDE = 14;
  /** RegularExpression Id. */
  int NUMBER = 15;
  /** RegularExpression Id. */
  int OPEN_PAR = 16;
  /** RegularExpression Id. */
  int CLOSE_PAR = 17;
  /** RegularExpression Id. */
  int ROUND = 18;
  /** RegularExpression Id. */
  int FLOOR = 19;
  /** RegularExpression Id. */
  int CEIL = 20;
  /** RegularExpression Id. */
  int ABS = 21;
  /** RegularExpression Id. */
  int REMAINDER = 22;
  /** RegularExpression Id. */
  int SQRT = 23;
  /** RegularExpression Id. */
  int CBRT = 24;
  /** RegularExpression Id. */
  int RANDOM = 25;
  /** RegularExpression Id. */
  int POW = 26;
  /** RegularExpression Id. */
  int MAX = 27;
  /** RegularExpression Id. */
  int MIN = 28;
  /** RegularExpression Id. */
  int MODULUS = 29;
  /** RegularExpression Id. */
  int LOG10 = 30;
  /** RegularExpression Id. */
  int LOG = 31;
  /** RegularExpression Id. */
  int SIN = 32;
  /** RegularExpression Id. */
  int COS = 33;
  /** RegularExpression Id. */
  int TAN = 34;
  /** RegularExpression Id. */
  int ASIN = 35;
  /** RegularExpression Id. */
  int ACOS = 36;
  /** RegularExpression Id. */
  int ATAN = 37;
  /** RegularExpression Id. */
  int SINH = 38;
  /** RegularExpression Id. */
  int COSH = 39;
  /** RegularExpression Id. */
  int TANH = 40;
  /** RegularExpression Id. */
  int TODEGREES = 41;
  /** RegularExpression Id. */
  int TORADIANS = 42;
  /** RegularExpression Id. */
  int NUMBER_SELECTED_ITEMS = 43;
  /** RegularExpression Id. */
  int NUMBER_AVAILABLE_ITEMS = 44;
  /** RegularExpression Id. */
  int AVAILABLE_ITEMS = 45;
  /** RegularExpression Id. */
  int ALL_AVAILABLE_ITEMS = 46;
  /** RegularExpression Id. */
  int LENGTH = 47;
  /** RegularExpression Id. */
  int NUM_DAT_CF = 48;
  /** RegularExpression Id. */
  int STRING_CF = 49;
  /** RegularExpression Id. */
  int CASCADING_CF = 50;
  /** RegularExpression Id. */
  int REMOTE_NUMERIC_VALUE = 51;
  /** RegularExpression Id. */
  int REMOTE_STRING_VALUE = 52;
  /** RegularExpression Id. */
  int PREVIOUS_VALUE = 53;
  /** RegularExpression Id. */
  int HAS_CHANGED = 54;
  /** RegularExpression Id. */
  int SET_IN_TRANSITION = 55;
  /** RegularExpression Id. */
  int SECOND = 56;
  /** RegularExpression Id. */
  int MINUTE = 57;
  /** RegularExpression Id. */
  int HOUR = 58;
  /** RegularExpression Id. */
  int DAYOFWEEK = 59;
  /** RegularExpression Id. */
  int DAYOFMONTH = 60;
  /** RegularExpression Id. */
  int MONTH = 61;
  /** RegularExpression Id. */
  int YEAR = 62;
  /** RegularExpression Id. */
  int TIME_PART = 63;
  /** RegularExpression Id. */
  int DATE_PART = 64;
  /** RegularExpression Id. */
  int ADD_WORK_DAYS = 65;
  /** RegularExpression Id. */
  int ADD_WORK_TIME = 66;
  /** RegularExpression Id. */
  int SUBTRACT_SKIPPING_WEEKENDS = 67;
  /** RegularExpression Id. */
  int ADD_DAYS = 68;
  /** RegularExpression Id. */
  int ADD_MONTHS = 69;
  /** RegularExpression Id. */
  int ADD_YEARS = 70;
  /** RegularExpression Id. */
  int FORMAT_DURATION = 71;
  /** RegularExpression Id. */
  int SHORT_FORMAT_DURATION = 72;
  /** RegularExpression Id. */
  int FORMAT_WORK_DURATION = 73;
  /** RegularExpression Id. */
  int SHORT_FORMAT_WORK_DURATION = 74;
  /** RegularExpression Id. */
  int GET_TIMEZONE = 75;
  /** RegularExpression Id. */
  int INSTANT = 76;
  /** RegularExpression Id. */
  int DAYS_IN_MONTH = 77;
  /** RegularExpression Id. */
  int LAST_DAY_OF_MONTH = 78;
  /** RegularExpression Id. */
  int NEXT_DAY_OF_THE_WEEK = 79;
  /** RegularExpression Id. */
  int TIME_LOGGED = 80;
  /** RegularExpression Id. */
  int EQUAL = 81;
  /** RegularExpression Id. */
  int NOT_EQUAL = 82;
  /** RegularExpression Id. */
  int GREATER = 83;
  /** RegularExpression Id. */
  int GREATER_OR_EQUAL = 84;
  /** RegularExpression Id. */
  int LOWER = 85;
  /** RegularExpression Id. */
  int LOWER_OR_EQUAL = 86;
  /** RegularExpression Id. */
  int CONTAINS = 87;
  /** RegularExpression Id. */
  int DOESNT_CONTAIN = 88;
  /** RegularExpression Id. */
  int EQUAL_IGNORE_CASE = 89;
  /** RegularExpression Id. */
  int NOT_EQUAL_IGNORE_CASE = 90;
  /** RegularExpression Id. */
  int CONTAINS_IGNORE_CASE = 91;
  /** RegularExpression Id. */
  int DOESNT_CONTAIN_IGNORE_CASE = 92;
  /** RegularExpression Id. */
  int IN = 93;
  /** RegularExpression Id. */
  int NOT_IN = 94;
  /** RegularExpression Id. */
  int ANY_IN = 95;
  /** RegularExpression Id. */
  int NONE_IN = 96;
  /** RegularExpression Id. */
  int IN_IGNORE_CASE = 97;
  /** RegularExpression Id. */
  int NOT_IN_IGNORE_CASE = 98;
  /** RegularExpression Id. */
  int ANY_IN_IGNORE_CASE = 99;
  /** RegularExpression Id. */
  int NONE_IN_IGNORE_CASE = 100;
  /** RegularExpression Id. */
  int EQUIVALENCE = 101;
  /** RegularExpression Id. */
  int IMPLIES = 102;
  /** RegularExpression Id. */
  int OR = 103;
  /** RegularExpression Id. */
  int XOR = 104;
  /** RegularExpression Id. */
  int AND = 105;
  /** RegularExpression Id. */
  int NOT = 106;
  /** RegularExpression Id. */
  int NULL = 107;
  /** RegularExpression Id. */
  int TRUE = 108;
  /** RegularExpression Id. */
  int FALSE = 109;
  /** RegularExpression Id. */
  int CONDITIONAL_VALUE_OPERATOR_1 = 110;
  /** RegularExpression Id. */
  int CONDITIONAL_VALUE_OPERATOR_2 = 111;
  /** RegularExpression Id. */
  int MATCHES = 112;
  /** RegularExpression Id. */
  int IS_NULL = 113;
  /** RegularExpression Id. */
  int IS_A_CLONE = 114;
  /** RegularExpression Id. */
  int POSTFUNCTION_TRIGGERED_TRANSITION = 115;
  /** RegularExpression Id. */
  int IS_BULK_OPERATION = 116;
  /** RegularExpression Id. */
  int SUBSTRING = 117;
  /** RegularExpression Id. */
  int TRIM = 118;
  /** RegularExpression Id. */
  int TO_UPPER_CASE = 119;
  /** RegularExpression Id. */
  int TO_LOWER_CASE = 120;
  /** RegularExpression Id. */
  int CAPITALIZE_WORDS = 121;
  /** RegularExpression Id. */
  int CAPITALIZE_WORDS_FULLY = 122;
  /** RegularExpression Id. */
  int REPLACE_ALL = 123;
  /** RegularExpression Id. */
  int REPLACE_FIRST = 124;
  /** RegularExpression Id. */
  int TO_STRING = 125;
  /** RegularExpression Id. */
  int TO_NUMBER = 126;
  /** RegularExpression Id. */
  int TO_INTEGER = 127;
  /** RegularExpression Id. */
  int DATE_TO_STRING = 128;
  /** RegularExpression Id. */
  int STRING_TO_DATE = 129;
  /** RegularExpression Id. */
  int DATE_TIME_TO_STRING = 130;
  /** RegularExpression Id. */
  int MONTH_TO_STRING = 131;
  /** RegularExpression Id. */
  int DAY_OF_THE_WEEK_TO_STRING = 132;
  /** RegularExpression Id. */
  int FIND_PATTERN = 133;
  /** RegularExpression Id. */
  int FIND_PATTERN_IGNORE_CASE = 134;
  /** RegularExpression Id. */
  int FIND_AND_REPLACE_ALL = 135;
  /** RegularExpression Id. */
  int FIND_AND_REPLACE_ALL_IGNORE_CASE = 136;
  /** RegularExpression Id. */
  int FIND_AND_REPLACE_FIRST = 137;
  /** RegularExpression Id. */
  int FIND_AND_REPLACE_FIRST_IGNORE_CASE = 138;
  /** RegularExpression Id. */
  int MATCHING_VALUE = 139;
  /** RegularExpression Id. */
  int FIND_MODIFY = 140;
  /** RegularExpression Id. */
  int GET_ASCII = 141;
  /** RegularExpression Id. */
  int STRING_SIMILARITY = 142;
  /** RegularExpression Id. */
  int ESCAPE_HTML = 143;
  /** RegularExpression Id. */
  int UNESCAPE_HTML = 144;
  /** RegularExpression Id. */
  int WIKI_TO_HTML = 145;
  /** RegularExpression Id. */
  int USER_FULL_NAME = 146;
  /** RegularExpression Id. */
  int USER_EMAIL = 147;
  /** RegularExpression Id. */
  int USERS_WITH_EMAIL = 148;
  /** RegularExpression Id. */
  int FULLNAME_TO_USER = 149;
  /** RegularExpression Id. */
  int USER_PROPERTY = 150;
  /** RegularExpression Id. */
  int USERS_WHO_TRANSITIONED = 151;
  /** RegularExpression Id. */
  int TIMES_OF_TRANSITION = 152;
  /** RegularExpression Id. */
  int USERS_IN_GROUP = 153;
  /** RegularExpression Id. */
  int USERS_IN_PROJECT_ROLE = 154;
  /** RegularExpression Id. */
  int DEFAULT_USER_PROJECT_ROLE = 155;
  /** RegularExpression Id. */
  int LAST_ASSIGNEE_IN_PROJECT_ROLE = 156;
  /** RegularExpression Id. */
  int LEAST_BUSY_USER_IN_ROLE = 157;
  /** RegularExpression Id. */
  int GROUPS_USER_BELONGS_TO = 158;
  /** RegularExpression Id. */
  int ROLES_USER_PLAYS = 159;
  /** RegularExpression Id. */
  int NEXT_USER_IN_GROUP = 160;
  /** RegularExpression Id. */
  int LEADER_OF_COMPONENT = 161;
  /** RegularExpression Id. */
  int ALL_COMMENTERS = 162;
  /** RegularExpression Id. */
  int ALL_COMMENTS = 163;
  /** RegularExpression Id. */
  int ALL_COMMENT_CREATORS = 164;
  /** RegularExpression Id. */
  int IS_IN_GROUP = 165;
  /** RegularExpression Id. */
  int IS_IN_ROLE = 166;
  /** RegularExpression Id. */
  int IS_ACTIVE = 167;
  /** RegularExpression Id. */
  int UNRELEASED_VERSIONS = 168;
  /** RegularExpression Id. */
  int RELEASED_VERSIONS = 169;
  /** RegularExpression Id. */
  int ARCHIVED_VERSIONS = 170;
  /** RegularExpression Id. */
  int LATEST_RELEASED_VERSION = 171;
  /** RegularExpression Id. */
  int EARLIEST_UNRELEASED_VERSION = 172;
  /** RegularExpression Id. */
  int LATEST_RELEASED_UNARCHIVED_VERSION = 173;
  /** RegularExpression Id. */
  int EARLIEST_UNRELEASED_UNARCHIVED_VERSION = 174;
  /** RegularExpression Id. */
  int RELEASE_DATES = 175;
  /** RegularExpression Id. */
  int START_DATES = 176;
  /** RegularExpression Id. */
  int PROJECT_PROPERTY = 177;
  /** RegularExpression Id. */
  int PROJECT_PROPERTY_EXISTS = 178;
  /** RegularExpression Id. */
  int JQL_QUERY = 179;
  /** RegularExpression Id. */
  int QUOTE = 180;
  /** RegularExpression Id. */
  int ENDQUOTE = 182;
  /** RegularExpression Id. */
  int CHAR = 183;
  /** RegularExpression Id. */
  int CNTRL_ESC = 184;
  /** RegularExpression Id. */
  int FIELD_VALUE = 185;
  /** RegularExpression Id. */
  int TO_STRING_LIST = 186;
  /** RegularExpression Id. */
  int TO_NUMBER_LIST = 187;
  /** RegularExpression Id. */
  int VALUE_HISTORY = 188;
  /** RegularExpression Id. */
  int LINKED_ISSUES = 189;
  /** RegularExpression Id. */
  int TRANSITION_LINKED_ISSUES = 190;
  /** RegularExpression Id. */
  int TRANSITIVELY_LINKED_ISSUES = 191;
  /** RegularExpression Id. */
  int SUBTASKS = 192;
  /** RegularExpression Id. */
  int SIBLING_SUBTASKS = 193;
  /** RegularExpression Id. */
  int EPIC = 194;
  /** RegularExpression Id. */
  int ISSUES_UNDER_EPIC = 195;
  /** RegularExpression Id. */
  int SIBLING_ISSUES_UNDER_EPIC = 196;
  /** RegularExpression Id. */
  int FILTER_BY_PROJECT = 197;
  /** RegularExpression Id. */
  int FILTER_BY_PROJECT_CATEGORY = 198;
  /** RegularExpression Id. */
  int FILTER_BY_STATUS = 199;
  /** RegularExpression Id. */
  int FILTER_BY_STATUS_CATEGORY = 200;
  /** RegularExpression Id. */
  int FILTER_BY_ISSUE_TYPE = 201;
  /** RegularExpression Id. */
  int FILTER_BY_RESOLUTION = 202;
  /** RegularExpression Id. */
  int FILTER_BY_FIELD_VALUE = 203;
  /** RegularExpression Id. */
  int GET_ISSUES_FROM_PROJECTS = 204;
  /** RegularExpression Id. */
  int ISSUE_KEYS_TO_ISSUE_LIST = 205;
  /** RegularExpression Id. */
  int UNION = 206;
  /** RegularExpression Id. */
  int EXCEPT = 207;
  /** RegularExpression Id. */
  int INTERSECT = 208;
  /** RegularExpression Id. */
  int APPEND = 209;
  /** RegularExpression Id. */
  int DISTINCT = 210;
  /** RegularExpression Id. */
  int FILTER_BY_CARDINALITY = 211;
  /** RegularExpression Id. */
  int FILTER_BY_PREDICATE = 212;
  /** RegularExpression Id. */
  int FILTER_BY_VALUE = 213;
  /** RegularExpression Id. */
  int MATH_ON_ISSUE_LIST = 214;
  /** RegularExpression Id. */
  int TEXT_ON_ISSUE_LIST = 215;
  /** RegularExpression Id. */
  int MATH_ON_STRING_LIST = 216;
  /** RegularExpression Id. */
  int TEXT_ON_STRING_LIST = 217;
  /** RegularExpression Id. */
  int MATH_ON_NUMBER_LIST = 218;
  /** RegularExpression Id. */
  int TEXT_ON_NUMBER_LIST = 219;
  /** RegularExpression Id. */
  int OPEN_LIST_LITERAL = 220;
  /** RegularExpression Id. */
  int CLOSE_LIST_LITERAL = 221;
  /** RegularExpression Id. */
  int FIRST = 222;
  /** RegularExpression Id. */
  int LAST = 223;
  /** RegularExpression Id. */
  int NTH_ELEMENT = 224;
  /** RegularExpression Id. */
  int INDEX_OF = 225;
  /** RegularExpression Id. */
  int SUBLIST = 226;
  /** RegularExpression Id. */
  int ISSUE_ID_FROM_KEY = 227;
  /** RegularExpression Id. */
  int ISSUE_KEY_FROM_ID = 228;
  /** RegularExpression Id. */
  int SORT = 229;
  /** RegularExpression Id. */
  int ORDER_ASC = 230;
  /** RegularExpression Id. */
  int ORDER_DESC = 231;
  /** RegularExpression Id. */
  int COUNT = 232;
  /** RegularExpression Id. */
  int REMOTE_ISSUE_LINKS = 233;
  /** RegularExpression Id. */
  int SUM = 234;
  /** RegularExpression Id. */
  int AVG = 235;
  /** RegularExpression Id. */
  int IS_IN_SCHEDULE = 236;
  /** RegularExpression Id. */
  int ADD_TIME = 237;
  /** RegularExpression Id. */
  int TIME_DIFFERENCE = 238;
  /** RegularExpression Id. */
  int NEXT_TIME = 239;
  /** RegularExpression Id. */
  int SERVER_LANG = 240;
  /** RegularExpression Id. */
  int USER_LANG = 241;
  /** RegularExpression Id. */
  int LOCAL = 242;
  /** RegularExpression Id. */
  int USER_LOCAL = 243;
  /** RegularExpression Id. */
  int CANDIDATE_TIMEZONE = 244;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int STRING_STATE = 1;
  /** Lexical state. */
  int ESC_STATE = 2;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "<token of kind 1>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<DIGITS>",
    "<DIGIT>",
    "<DATE_LITERAL>",
    "<TIME_LITERAL>",
    "\",\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "<NUMBER>",
    "\"(\"",
    "\")\"",
    "\"round\"",
    "\"floor\"",
    "\"ceil\"",
    "\"abs\"",
    "\"remainder\"",
    "\"sqrt\"",
    "\"cbrt\"",
    "\"random\"",
    "\"pow\"",
    "\"max\"",
    "\"min\"",
    "\"modulus\"",
    "\"log10\"",
    "\"log\"",
    "\"sin\"",
    "\"cos\"",
    "\"tan\"",
    "\"asin\"",
    "\"acos\"",
    "\"atan\"",
    "\"sinh\"",
    "\"cosh\"",
    "\"tanh\"",
    "\"toDegrees\"",
    "\"toRadians\"",
    "\"numberOfSelectedItems\"",
    "\"numberOfAvailableItems\"",
    "\"availableItems\"",
    "\"allAvailableItems\"",
    "\"length\"",
    "<NUM_DAT_CF>",
    "<STRING_CF>",
    "<CASCADING_CF>",
    "<REMOTE_NUMERIC_VALUE>",
    "<REMOTE_STRING_VALUE>",
    "\"previousValue\"",
    "\"hasChanged\"",
    "\"filledInTransitionScreen\"",
    "\"second\"",
    "\"minute\"",
    "\"hour\"",
    "\"dayOfTheWeek\"",
    "\"dayOfTheMonth\"",
    "\"month\"",
    "\"year\"",
    "\"timePart\"",
    "\"datePart\"",
    "\"addDaysSkippingWeekends\"",
    "\"addTimeSkippingWeekends\"",
    "\"subtractDatesSkippingWeekends\"",
    "\"addDays\"",
    "\"addMonths\"",
    "\"addYears\"",
    "\"formatDuration\"",
    "\"shortFormatDuration\"",
    "\"formatWorkDuration\"",
    "\"shortFormatWorkDuration\"",
    "\"timeZone\"",
    "\"dateTime\"",
    "\"daysInTheMonth\"",
    "\"lastDayOfTheMonth\"",
    "\"nextDayOfTheWeek\"",
    "\"timeLogged\"",
    "\"=\"",
    "\"!=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"~\"",
    "\"!~\"",
    "\"=~\"",
    "\"!=~\"",
    "\"~~\"",
    "\"!~~\"",
    "\"in\"",
    "<NOT_IN>",
    "<ANY_IN>",
    "<NONE_IN>",
    "\"in~\"",
    "<NOT_IN_IGNORE_CASE>",
    "<ANY_IN_IGNORE_CASE>",
    "<NONE_IN_IGNORE_CASE>",
    "<EQUIVALENCE>",
    "<IMPLIES>",
    "<OR>",
    "\"xor\"",
    "<AND>",
    "<NOT>",
    "\"null\"",
    "\"true\"",
    "\"false\"",
    "\"?\"",
    "\":\"",
    "\"matches\"",
    "\"isNull\"",
    "\"isAClone\"",
    "\"isJwtTriggeredTransition\"",
    "\"isBulkTriggeredTransition\"",
    "\"substring\"",
    "\"trim\"",
    "\"toUpperCase\"",
    "\"toLowerCase\"",
    "\"capitalizeWords\"",
    "\"capitalizeWordsFully\"",
    "\"replaceAll\"",
    "\"replaceFirst\"",
    "\"toString\"",
    "\"toNumber\"",
    "\"toInteger\"",
    "\"dateToString\"",
    "\"stringToDate\"",
    "\"dateTimeToString\"",
    "\"monthToString\"",
    "\"dayOfTheWeekToString\"",
    "\"findPattern\"",
    "\"findPatternIgnoreCase\"",
    "\"findReplaceAll\"",
    "\"findReplaceAllIgnoreCase\"",
    "\"findReplaceFirst\"",
    "\"findReplaceFirstIgnoreCase\"",
    "\"getMatchingValue\"",
    "\"findModify\"",
    "\"getAscii\"",
    "\"similarity\"",
    "\"escapeHTML\"",
    "\"unescapeHTML\"",
    "\"wikiToHTML\"",
    "\"userFullName\"",
    "\"userEmail\"",
    "\"usersWithEmail\"",
    "\"fullNameToUser\"",
    "\"userProperty\"",
    "\"usersWhoTransitioned\"",
    "\"timesOfTransition\"",
    "\"usersInGroup\"",
    "\"usersInRole\"",
    "\"defaultUserForRole\"",
    "\"lastAssigneeInRole\"",
    "\"leastBusyUserInRole\"",
    "\"groupsUserBelongsTo\"",
    "\"rolesUserPlays\"",
    "\"nextUserInGroup\"",
    "\"componentLeader\"",
    "\"allCommenters\"",
    "\"allComments\"",
    "\"allCommentCreators\"",
    "\"isInGroup\"",
    "\"isInRole\"",
    "\"isActive\"",
    "\"unreleasedVersions\"",
    "\"releasedVersions\"",
    "\"archivedVersions\"",
    "\"latestReleasedVersion\"",
    "\"earliestUnreleasedVersion\"",
    "\"latestReleasedUnarchivedVersion\"",
    "\"earliestUnreleasedUnarchivedVersion\"",
    "\"releaseDates\"",
    "\"startDates\"",
    "\"projectProperty\"",
    "\"projectPropertyExists\"",
    "\"issuesFromJQL\"",
    "\"\\\"\"",
    "\"\\\\\"",
    "<ENDQUOTE>",
    "<CHAR>",
    "<CNTRL_ESC>",
    "\"fieldValue\"",
    "\"toStringList\"",
    "\"toNumberList\"",
    "\"fieldHistory\"",
    "\"linkedIssues\"",
    "\"transitionLinkedIssues\"",
    "\"transitivelyLinkedIssues\"",
    "\"subtasks\"",
    "\"siblingSubtasks\"",
    "\"epic\"",
    "\"issuesUnderEpic\"",
    "\"siblingIssuesUnderEpic\"",
    "\"filterByProject\"",
    "\"filterByProjectCategory\"",
    "\"filterByStatus\"",
    "\"filterByStatusCategory\"",
    "\"filterByIssueType\"",
    "\"filterByResolution\"",
    "\"filterByFieldValue\"",
    "\"getIssuesFromProjects\"",
    "\"issueKeysToIssueList\"",
    "\"union\"",
    "\"except\"",
    "\"intersect\"",
    "\"append\"",
    "\"distinct\"",
    "\"filterByCardinality\"",
    "\"filterByPredicate\"",
    "\"filterByValue\"",
    "\"mathOnIssueList\"",
    "\"textOnIssueList\"",
    "\"mathOnStringList\"",
    "\"textOnStringList\"",
    "\"mathOnNumberList\"",
    "\"textOnNumberList\"",
    "\"[\"",
    "\"]\"",
    "\"first\"",
    "\"last\"",
    "\"nthElement\"",
    "\"indexOf\"",
    "\"sublist\"",
    "\"issueIDFromKey\"",
    "\"issueKeyFromID\"",
    "\"sort\"",
    "\"asc\"",
    "\"desc\"",
    "\"count\"",
    "\"numberOfRemoteIssueLinks\"",
    "\"sum\"",
    "\"avg\"",
    "\"inSchedule\"",
    "\"addTime\"",
    "\"timeDifference\"",
    "\"nextTime\"",
    "\"SERVER_LANG\"",
    "\"USER_LANG\"",
    "<LOCAL>",
    "\"USER_LOCAL\"",
    "<CANDIDATE_TIMEZONE>",
  };

}
