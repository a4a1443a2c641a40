/*
 * Lists the documents that pass the current filter, each row showing its name and a state label,
 * and handles a tap by opening, purchasing or ignoring the document according to its state.
 * refreshDocuments rebuilds the filter spinner, restores the saved filter once and restores the
 * scroll position. listDocuments rebuilds the list and moves the state observers from the old
 * documents to the new ones. The filter index and the first visible row are saved in AppDelegate
 * so they outlast the screen.
 */
package com.altero.pugpig.products;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

/**
 * The editions, through the filters that AppDelegate.addFiltersToManager sets up. Choosing an
 * edition on the device opens it; any other starts its download. The chosen filter and the list
 * position are kept in AppDelegate.
 */
public class DocumentPickerViewController extends AppCompatViewController
{
    /**
     * Holds the filters and which one is current; its index matches the spinner position that
     * chooseFilter receives.
     */
    private final PPDocumentPickerFilterManager filterManager = new PPDocumentPickerFilterManager();
    /**
     * Backs the adapter directly, so any change needs notifyDataSetChanged; it is also the set of
     * documents whose state this screen observes.
     */
    private final ArrayList<Document> documents = new ArrayList<>();
    private ArrayAdapter<Document> documentAdapter;
    private ArrayAdapter<String> filterAdapter;
    private ListView list;
    private Spinner filterSpinner;
    /**
     * Set on the first refresh so AppDelegate's saved filter index is applied only once; later
     * refreshes keep the user's choice.
     */
    private boolean filtersAdded = false;

    public DocumentPickerViewController()
    {
        super(R.layout.docpicker);
    }

    private AppDelegate appDelegate()
    {
        return (AppDelegate) Application.delegate();
    }

    @Override
    public void viewDidLoad()
    {
        setTitle(R.string.app_name);
        list = (ListView) findViewById(R.id.documentList);
        // simple_list_item_2 has two text views: super.getView fills text1 from toString, then
        // text1 is overwritten with the name and text2 gets the state label.
        documentAdapter = new ArrayAdapter<Document>(this, android.R.layout.simple_list_item_2, android.R.id.text1, documents)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View row = super.getView(position, convertView, parent);
                Document document = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(document.name());
                ((TextView) row.findViewById(android.R.id.text2)).setText(stateText(document));
                return row;
            }
        };
        list.setAdapter(documentAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is built on documents, so a row's position is its index there.
                chooseDocument(documents.get(position));
            }
        });
        filterSpinner = (Spinner) findViewById(R.id.filterSpinner);
        // Starts empty; refreshDocuments fills it with the filter names.
        filterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The spinner also reports the selection made by refreshDocuments; chooseFilter
                // ignores an index that is already current, so a restore keeps the saved scroll
                // position.
                chooseFilter(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        refreshDocuments();
    }

    @Override
    public void viewWillDisappear()
    {
        super.viewWillDisappear();
        // Null when the view never loaded, so there is nothing to save.
        if (list == null) {
            return;
        }
        Dictionary position = new Dictionary();
        // Only the first visible row is kept, not its pixel offset, so the list comes back with
        // that row at the top.
        position.setInteger(list.getFirstVisiblePosition(), "index");
        appDelegate().setDocPickerPosition(position);
    }

    @Override
    public void viewDidUnload()
    {
        // Observers come off before unloading so the documents stop calling back into this screen.
        observeDocuments(false);
        super.viewDidUnload();
    }

    /** Sets the filters up again and lists the chosen filter's documents at the kept position. */
    public void refreshDocuments()
    {
        if (filterAdapter == null) {
            return; // not loaded yet: the appearance after viewDidLoad lists them
        }
        // Runs on every refresh; only the first one also takes the current index from AppDelegate.
        appDelegate().addFiltersToManager(filterManager);
        if (!filtersAdded) {
            filtersAdded = true;
            filterManager.setCurrentFilterIndex(appDelegate().docPickerFilterIndex());
        }
        filterAdapter.clear();
        for (PPDocumentFilter filter : filterManager.filters()) {
            filterAdapter.add(filter.name());
        }
        // With a single filter there is nothing to choose, so the spinner is hidden.
        filterSpinner.setVisibility(filterManager.filters().size() > 1 ? View.VISIBLE : View.GONE);
        filterSpinner.setSelection(filterManager.currentFilterIndex());
        listDocuments();
        // Applied after the list is rebuilt so the index refers to the new rows; chooseFilter
        // clears it so a new filter starts at the top.
        Dictionary position = appDelegate().docPickerPosition();
        if (position != null) {
            list.setSelection(position.integerForKey("index"));
        }
    }

    private void chooseFilter(int index)
    {
        // Skipping the current index avoids tracking and relisting when the spinner reports a
        // selection that is already current.
        if (index != filterManager.currentFilterIndex()) {
            filterManager.setCurrentFilterIndex(index);
            appDelegate().setDocPickerFilterIndex(index);
            appDelegate().setDocPickerPosition(null);
            KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager.currentFilter().name());
            listDocuments();
        }
    }

    private void listDocuments()
    {
        // Observers come off the old documents before the list is replaced and go onto the new
        // ones after, so each listed document is observed once and documents the filter drops stop
        // reporting.
        observeDocuments(false);
        documents.clear();
        documents.addAll(filterManager.currentFilter().filterDocuments(DocumentManager.sharedManager().documents()));
        observeDocuments(true);
        documentAdapter.notifyDataSetChanged();
    }

    private void observeDocuments(boolean observe)
    {
        for (Document document : documents) {
            if (observe) {
                document.addObserver(this, "state", 0, null);
            } else {
                document.removeObserver(this, "state");
            }
        }
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        // A state change on any listed document redraws every row; a change in download progress
        // alone does not trigger this.
        documentAdapter.notifyDataSetChanged();
    }

    private void chooseDocument(Document document)
    {
        int state = document.state();
        // States 5 and 1 open the document, state 0 starts a purchase, and any other state, such
        // as 2 while downloading, only redraws.
        if ((state == 5) || (state == 1)) {
            appDelegate().openDocument(document);
        } else if (state == 0) {
            PPDocumentUtils.purchaseDocument(document);
        }
        documentAdapter.notifyDataSetChanged();
    }

    private static String stateText(Document document)
    {
        switch (document.state()) {
            case 1:
                return PPStringUtils.getLocalizedString("pugpig_label_state_new", "New Edition");
            case 2:
                // Progress is scaled by 100 and truncated, so 0.456 shows as Downloading 45%; %%
                // prints the percent sign.
                return PPStringUtils.machineFormat("%s %d%%", PPStringUtils.getLocalizedString("pugpig_label_state_downloading", "Downloading"),
                        (int) (document.downloadProgress() * 100));
            case 4:
                return PPStringUtils.getLocalizedString("pugpig_label_loading_unpacking", "Unpacking…");
            case 5:
                return PPStringUtils.getLocalizedString("pugpig_label_state_downloaded", "On My Device");
            case 6:
                return PPStringUtils.getLocalizedString("pugpig_label_state_clearing", "Clearing…");
            // State 0, state 3 and any unknown value fall here and show the download label.
            default:
                return PPStringUtils.getLocalizedString("pugpig_label_state_download", "Download");
        }
    }
}
