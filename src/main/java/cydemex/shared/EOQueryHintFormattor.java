/* The formattor the query transformer starts with: the hint formattor as it is. */
package cydemex.shared;

public class EOQueryHintFormattor extends QueryHintFormattor
{
}
