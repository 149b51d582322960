/*
 * Stores one name/value pair that belongs to a Ticket in TICKETPARAMETERS, with PARAM_TICKET_ID
 * pointing at TICKET_ID. This side owns the link, so sourceTicket must be set before the row is
 * persisted.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@javax.persistence.Table(name = "TICKETPARAMETERS")
public class TicketParameter implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The persistence provider assigns the numeric id through the SEQ_TICKET_PARAM generator,
     * which allocates one value at a time.
     */
    @Id
    @GeneratedValue(generator = "SEQ_TICKET_PARAM", strategy = GenerationType.TABLE)
    @TableGenerator(name = "SEQ_TICKET_PARAM", table = "SEQUENCE", allocationSize = 1)
    private int id;    
    
    /**
     * optional=false means a parameter without a ticket cannot be stored. The cascade means that
     * persisting, merging, refreshing or detaching a parameter also does the same to its ticket;
     * removing a parameter leaves its ticket in place.
     */
    @ManyToOne(optional=false, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
    @JoinColumn(name="PARAM_TICKET_ID",referencedColumnName="TICKET_ID")
    private Ticket sourceTicket;
    
    @Column
    private String parameterName;
    
    @Column
    private String parameterValue;
    
    public TicketParameter()
    {        
    }
    
    /**
     * This constructor leaves sourceTicket null, so call setSourceTicket before persisting.
     */
    public TicketParameter(String name, String value)
    {
        parameterName = name;
        parameterValue = value;
    }
    
    public int getId()
    {
       return id;
    }

    public void setId(int id)
    {
       this.id = id;
    }    
    
    public void setParameterName(String name)
    {
        parameterName = name;
    }
    
    public String getParameterName()
    {
         return parameterName; 
    }
    
    public void setParameterValue(String value)
    {
        parameterValue = value;
    }
    
    public String getParameterValue()
    {
         return parameterValue; 
    }

    public void setSourceTicket(Ticket ticket)
    {
        sourceTicket = ticket;
    }
    
    public Ticket getSourceTicket()
    {
        return sourceTicket;
    }
    
    
    public static Object idcVersionInfo(Object d) { return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; }

}
