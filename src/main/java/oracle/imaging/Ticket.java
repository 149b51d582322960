/*
 * Persists a ticket under a string id, along with optional expiry, a single-use flag and a list of
 * name/value parameters. The selectExpired query returns tickets whose ticketExpires flag is true
 * and whose expiration is before the current timestamp, so the expiration date matters only when
 * that flag is set. Parameters are cascaded with the ticket, but TicketParameter holds the foreign
 * key.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@NamedQueries(
{
    @NamedQuery(name = "Ticket.findAll", query = "select o from Ticket o"),
    @NamedQuery(name="Ticket.selectExpired",query="SELECT t FROM Ticket t WHERE t.ticketExpires = true AND t.expiration < CURRENT_TIMESTAMP")
})
@javax.persistence.Table(name = "TICKETS")
public class Ticket implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name="TICKET_ID")
    private String id;

    @Column
    private boolean ticketExpires;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date expiration;
    
    @Column
    private boolean singleUse;
        
    // The mappedBy setting makes sourceTicket the owning side, so each added parameter needs
    // setSourceTicket called with this ticket, or its join column is not written.
    @OneToMany(mappedBy = "sourceTicket", cascade = CascadeType.ALL,targetEntity=TicketParameter.class)
    protected List<TicketParameter> parameters;

    public String getId()
    {
       return id;
    }

    public void setId(String id)
    {
       this.id = id;
    } 
    
    public void setExpiration(Date expirationDate)
    {
        expiration = expirationDate;
    }
    
    public Date getExpiration()
    {
        return expiration;
    }
    
    public void setSingleUse(boolean isSingleUse)
    {
        singleUse = isSingleUse;
    }
    
    public boolean getSingleUse()
    {
        return singleUse;
    }

    public void setTicketExpires(boolean expires)
    {
        ticketExpires = expires;
    }

    public boolean getTicketExpires()
    {
        return ticketExpires;
    }
    
    public void setParameters(List<TicketParameter> parameters)
    {
        this.parameters = parameters;
    }
    
    public List<TicketParameter> getParameters()
    {
        return parameters;
    }
    
    // Does a linear search and returns the value of the first parameter whose name matches, or
    // null when none does; if no parameter was ever added, the list is null and null is returned.
    public String getValueForParameter(String parameterId)
    {
        if ( parameters == null )
            return null;
        for ( TicketParameter param : parameters )
            if ( param.getParameterName().equals(parameterId))
                return param.getParameterValue();
        return null;
    }    
    
    public void addParameter(TicketParameter param) 
    {
        // The list is created on first use.
        if (parameters == null)
            parameters = new ArrayList<TicketParameter>();
        parameters.add(param);
    }


    public static Object idcVersionInfo(Object d) { return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; }

}
