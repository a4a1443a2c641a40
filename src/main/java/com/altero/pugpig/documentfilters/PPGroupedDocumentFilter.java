package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.LinkedHashSet;

/**
 * Lists the documents of one group: the "group" property of the document's attributes category.
 * The settings give the group as "Group" (else the "Name"); addDynamicFiltersToManager adds one
 * filter for each group that the documents have.
 */
public class PPGroupedDocumentFilter extends PPDocumentFilter
{
    private static final String AttributesScheme = "http://schema.pugpig.com/attributes";

    private String group;

    @Override
    public PPDocumentFilter initWithParameters(Dictionary parameters)
    {
        super.initWithParameters(parameters);
        String value = (String) parameters.objectForKey("Group");
        // Dynamic filters give only "Group", so their name comes from the group below.
        group = (value != null) ? value : name;
        if (name == null) {
            name = group;
        }
        return this;
    }

    /** The document's group, or null. */
    public static String groupOfDocument(Document document)
    {
        return (String) PPStringUtils.dictionaryFromPugpigPropertyString(document.categoryWithScheme(AttributesScheme)).objectForKey("group");
    }

    @Override
    public boolean includesDocument(Document document)
    {
        // A filter with no group lists nothing.
        return (group != null) && group.equals(groupOfDocument(document));
    }

    /** Adds a filter for each group of the documents, in the order met; true when any was added. */
    public static boolean addDynamicFiltersToManager(PPDocumentPickerFilterManager manager)
    {
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            String group = groupOfDocument(document);
            // Empty groups are skipped. The set drops repeats and keeps the order in which groups
            // are first met.
            if ((group != null) && !group.isEmpty()) {
                groups.add(group);
            }
        }
        for (String group : groups) {
            Dictionary parameters = new Dictionary();
            parameters.setObject(group, "Group");
            manager.addFilter(new PPGroupedDocumentFilter().initWithParameters(parameters));
        }
        return !groups.isEmpty();
    }
}
