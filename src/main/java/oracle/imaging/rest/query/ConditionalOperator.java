/*
 * Maps each query comparison moniker to a SQL operator and to the SQL text that binds its value;
 * the pattern operators wrap the bound parameter in LIKE wildcards.
 */
package oracle.imaging.rest.query;

public enum ConditionalOperator {
    EQ("eq", "=", "?"),
    NE("ne", "!=", "?"),
    LT("lt", "<", "?"),
    GT("gt", ">", "?"),
    LE("le", "<=", "?"),
    GE("ge", ">=", "?"),
    /**
     * Helper methods work here because they return literals; a static field read in these constant
     * arguments would not yet be initialised.
     */
    CO("co", "LIKE", "CONCAT(CONCAT('%'," + getSanitizedString() + "), '%') " + getEscapeSuffix()),
    NC("nc", "NOT LIKE", "CONCAT(CONCAT('%'," + getSanitizedString() + "), '%') " + getEscapeSuffix()),
    SW("sw", "LIKE", "CONCAT(" + getSanitizedString() + ",'%') " + getEscapeSuffix()),
    EW("ew", "LIKE", "CONCAT('%'," + getSanitizedString() + ") " + getEscapeSuffix());

    private final String moniker;
    private final String symbol;
    private final String parameter;
    
    ConditionalOperator(String moniker, String symbol, String parameter) {
        this.moniker = moniker;
        this.symbol = symbol;
        this.parameter = parameter;
    }
    
    public String getMoniker() {
        return moniker;
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    public String getParameter() {
        return parameter;
    }

    /**
     * Doubles backslashes first and then prefixes % and _ with a backslash, so the added escapes
     * are not doubled again; 50%_a becomes 50\%\_a, and CO turns that into %50\%\_a%.
     */
    private static String getSanitizedString() {
        return "REPLACE(REPLACE(REPLACE(?, '\\', '\\\\'), '%', '\\%'), '_', '\\_')";
    }

    private static String getEscapeSuffix() {
        return "ESCAPE '\\'";
    }
    
    @Override
    public String toString() {
        return this.getMoniker();
    }
    
    /**
     * Matches the constant name ignoring case, so eq or Eq gives EQ; unknown text throws a
     * RuntimeException.
     */
    public static ConditionalOperator get(String text) {
        String lowerText = text.toLowerCase();
        for (ConditionalOperator op : ConditionalOperator.values()) {
            if (op.name().toLowerCase().equals(lowerText)) {
                return op;
            }
        }
        throw new RuntimeException("Unknown ConditionalOperator of '" + text + "'");
    }
}
