/*
 * Lists the logical operators of the query language; each has a moniker used when rendering text
 * and a symbol, and the two are identical here.
 */
package oracle.imaging.rest.query;

public enum LogicalOperator {
    AND("and", "and"),
    OR("or", "or");

    private String moniker;
    private String symbol;
    
    LogicalOperator(String moniker, String symbol) {
        this.moniker = moniker;
        this.symbol = symbol;
    }
    
    public String getMoniker() {
        return moniker;
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    @Override
    public String toString() {
        return this.getMoniker();
    }

    /**
     * Looks up by constant name ignoring case, so Or and OR both give OR; any other text throws a
     * RuntimeException.
     */
    public static LogicalOperator get(String text) {
        String lowerText = text.toLowerCase();
        for (LogicalOperator op: LogicalOperator.values()) {
            if (op.name().toLowerCase().equals(lowerText)) {
                return op;
            }
        }
        throw new RuntimeException("Unknown LogicalOperator of '" + text + "'");
    }
}
