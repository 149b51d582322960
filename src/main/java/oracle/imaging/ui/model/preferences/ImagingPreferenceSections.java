/*
 * Groups preference objects into named sections for display. loadNamedList reads a list of class
 * names from properties and recurses into any entry starting with "ImagingPreferenceCollection.".
 * Each remaining name is resolved to a class and fetched as a managed bean. addPreference then
 * places each rendered preference into the first existing section that accepts it, or into a new
 * section. getSections turns the section list into a cached array, and that cache is cleared
 * whenever a section is appended.
 */
package oracle.imaging.ui.model.preferences;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;

/**
 * UI preference sections
 * 
 *
 */
public class ImagingPreferenceSections extends ImagingADFBean
{
	/**
	 * Sections are kept in insertion order. builtSections is the array form of this list: it is
	 * null until getSections first runs and is reset to null when a section is added.
	 */
	List<ImagingPreferenceSection> sections = new ArrayList();
	ImagingPreferenceSection[] builtSections;
	
	public ImagingPreferenceSections()
	{
	}
	public void loadNamedList(String namedImagingConfigList)
	{
		final LogPoint lp = logger.logEnteringMethod("loadNamedList");
		try
		{
			List<String> typeList = getValueListFromProperties(namedImagingConfigList);
			// A non-null testList replaces the names loaded from properties entirely.
			if (testList != null)
				typeList = testList;
			
			for (String typeName:typeList)
			{
				// A nested collection's entries are loaded in place, so their sections and items
				// keep the order in which they appear in the outer list.
				if (typeName.startsWith("ImagingPreferenceCollection."))
				{
					//
					//	Recurse to nested list defined using "ImagingPreferenceCollection."
					//
					loadNamedList(typeName);
				}
				else
				{
					addPreference(typeName);
				}
			}
		}
		catch(Exception e)		{logger.logException(lp,e);}
		finally					{logger.exiting(lp);}	
	}
	public void addPreference(String typeName)
	{
		final LogPoint lp = logger.logEnteringMethod("addPreference");
		try
		{
		  // A null or empty name is ignored without logging.
		  if (typeName == null || typeName.compareTo("") == 0)	
        return;
		  Class prefItemClass = null;
      try {
          prefItemClass = Class.forName(typeName);                                  
      } catch (ClassNotFoundException e) { 
          logger.logException(lp,e);
          prefItemClass = null;
      }
      
      ImagingPreference newItem = null;
      if (prefItemClass != null) {
          newItem =  (ImagingPreference)getAdfManagedBean("imagingAppScope." + prefItemClass.getName(), prefItemClass);
      }
      if (newItem != null)          
			  addPreference(newItem);
		}
		catch (Exception e)		{logger.logException(lp,e);}
		finally					{logger.exiting(lp);}	
	}
	public void addPreference(ImagingPreference newItem)
	{
	  // A preference that is not rendered is dropped here, so it can never create an empty
	  // section.
	  if (!newItem.getRendered()) 
	    return;

	  //
		//	Search for section with the same name and add there if found
		//
		for (ImagingPreferenceSection section:sections)
		{
			// The first section whose addPreference returns true takes the item, so the order of
			// sections decides which one wins.
			if (section.addPreference(newItem))
				return;
		}
		//
		//	Didn't find a section to add to so add new one
		//
		ImagingPreferenceSection newSection = new ImagingPreferenceSection(newItem.getSection());
		sections.add(newSection);
		builtSections = null;// So we will recall getSections to refresh the cached list.
		newSection.addPreference(newItem);
	}
	public ImagingPreferenceSection[] getSections() 
	{
		// The array is rebuilt only when it is null, so repeated calls return the same instance
		// until a new section appears.
		if (builtSections == null)
		{
			builtSections = new ImagingPreferenceSection[sections.size()];
			builtSections = sections.toArray(builtSections);
		}
		return builtSections;
	}

	List<String> testList;
}
