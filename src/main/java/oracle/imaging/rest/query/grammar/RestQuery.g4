/*
 * The grammar of a REST query (the q parameter): conditions "attribute operator value" joined with
 * and/or and grouped in parentheses. RestQueryParser and RestQueryLexer are generated from it
 * (org.antlr.v4.Tool -package oracle.imaging.rest.query.grammar RestQuery.g4, ANTLR 4.13.2), whose
 * listener is RestQueryListener and RestQueryBaseListener.
 */
grammar RestQuery;

options { caseInsensitive = true; }

query : expression EOF ;

expression
    : '(' expression ')'                        # groupExp
    | expression logicalOperator expression     # logicalExp
    | attrname conditionalOperator value        # conditionalExp
    ;

attrname : ATTRNAME | STRING ;

value
    : BOOLEAN   # boolean
    | NULL      # null
    | STRING    # string
    | DOUBLE    # double
    | LONG      # long
    ;

conditionalOperator : EQ | NE | LT | GT | LE | GE | CO | NC | SW | EW ;

logicalOperator : AND | OR ;

AND : 'and' ;
OR : 'or' ;
EQ : 'eq' ;
NE : 'ne' ;
LT : 'lt' ;
GT : 'gt' ;
LE : 'le' ;
GE : 'ge' ;
CO : 'co' ;
NC : 'nc' ;
SW : 'sw' ;
EW : 'ew' ;
BOOLEAN : 'true' | 'false' ;
NULL : 'null' ;
STRING : '"' ~'"'* '"' ;
DOUBLE : '-'? [0-9]+ '.' [0-9]+ ;
LONG : '-'? [0-9]+ ;
ATTRNAME : [a-z_] [a-z0-9_.]* ;
WS : [ \t\r\n]+ -> skip ;
