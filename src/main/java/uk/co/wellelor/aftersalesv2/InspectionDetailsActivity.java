/*
 * Shows one vehicle inspection as a collapsible list of sections, sub-sections and items fetched
 * from the server, filtered by a Sold / Identified / All toggle, and lets the user mark item-less
 * sub-sections green or grey before moving to another screen. onResume clears the list and
 * requests the inspection, and the callback ReceiveInspectionDetails stores it and calls
 * setDetails to build the section views. Only the remembered section is filled and opened at
 * first; the others build their rows on their first tap. Long presses recolour rows and record
 * each change in two key lists, and later toggles read the colours back from the views. Leaving
 * for an item, the unmapped-item screen, the dashboard, logout or back goes through
 * SaveGreenItems, which posts pending marks first and then opens the screen named by nextAction.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.wellelor.aftersalesv2.API.APIClient;
import uk.co.wellelor.aftersalesv2.API.APIResponseResult;
import uk.co.wellelor.aftersalesv2.API.InspectionHeaderRequest;
import uk.co.wellelor.aftersalesv2.API.SaveGreenItemsRequest;
import uk.co.wellelor.aftersalesv2.Common.ActivityStateTracker;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;
import uk.co.wellelor.aftersalesv2.Common.Utilities;
import uk.co.wellelor.aftersalesv2.Listeners.InspectionDetailsListener;
import uk.co.wellelor.aftersalesv2.Model.InspectionDetail;
import uk.co.wellelor.aftersalesv2.Model.Item;
import uk.co.wellelor.aftersalesv2.Model.ItemHeader;
import uk.co.wellelor.aftersalesv2.Model.Section;
import uk.co.wellelor.aftersalesv2.Model.SubSection;
import uk.co.wellelor.aftersalesv2.Model.UnmappedPreviousItem;
import uk.co.wellelor.aftersalesv2.Model.postGreenItems;

/**
 * Implements InspectionDetailsListener so the asynchronous API tasks started here can call
 * ReceiveInspectionDetails and ReceiveSaveGreenItems on this instance.
 */
public class InspectionDetailsActivity extends BaseAppCompatActivity implements InspectionDetailsListener {
    public static final String TAG = "InspectionDetailsActivity";
    /**
     * Tracker shared across instances of this screen: onCreate marks it active and onDestroy marks
     * it inactive again.
     */
    static ActivityStateTracker mActivityState = ActivityStateTracker.getInstance(TAG, false);

    private GlobalSettings settings;

    /**
     * Request for loading the inspection, built once in onCreate and resent on each resume.
     * SaveGreenItems declares a local of the same name, so that method leaves this field alone.
     */
    private InspectionHeaderRequest APIParams;

    private ProgressBar progress;

    /**
     * Last inspection received; set to null after a successful response with no value, which makes
     * every list builder return without adding rows.
     */
    InspectionDetail inspectionData = new InspectionDetail();
    /**
     * Filter in force. With "SOLD" or "IDENTIFIED", entries lacking that flag and entries whose
     * RAG is "3" are hidden at every level; any other value hides nothing, though the unmapped
     * group appears only for "ALL".
     */
    String option;
    /**
     * Section to expand: -1 when none is chosen, 0 for the unmapped group, i + 1 for Sections[i].
     * It is kept in settings so the choice survives rebuilds and returns to this screen.
     */
    private Integer intCurrentSection = -1;
    /**
     * Whether each section's rows have been built, indexed like intCurrentSection, so it is one
     * longer than Sections. Slots for sections the filter skipped stay null.
     */
    private Boolean[] sectionsLoaded;
    /**
     * Starts true so nothing is editable until onCreate reads the setting; while true, both
     * long-press handlers ignore presses and SaveGreenItems sends nothing.
     */
    private Boolean ReadOnly = true;

    /**
     * Keys "SectionId,SubSectionId" of sub-sections whose server RAG is not "3" and which the user
     * turned green; sent with isGreen true.
     */
    private List<String> greenSubsections;
    /**
     * Keys of sub-sections whose server RAG is "3" but which the user turned grey; sent with
     * isGreen false. A row turned back to its server colour drops its key, so the two lists hold
     * only differences from the server.
     */
    private List<String> greySubsections;

    /**
     * Screen to open once pending marks are handled: "ITEM", "DASHBOARD", "LOGOUT", "UNMAPPED" or
     * "BACK". Any other value, such as this initial empty string, opens nothing.
     */
    private String nextAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_details);
        mActivityState.setChangeState(TAG, true);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        myToolbar.setTitle("");
        myToolbar.setSubtitle("");

        greenSubsections = new ArrayList<>();
        greySubsections = new ArrayList<>();

        // ToggleListener keeps the buttons mutually exclusive; the filter change itself is handled
        // by onToggle.
        RadioGroup group1 = findViewById(R.id.toggleGroup);
        group1.setOnCheckedChangeListener(ToggleListener);
        // The calling screen passes the starting filter in this extra. The switch picks the
        // matching button, falling back to Sold, but option keeps the passed value, so an unknown
        // one still filters nothing.
        option = getIntent().getStringExtra("OPTION_SELECTED");

        ToggleButton toggle;
        switch (option)
        {
            case "IDENTIFIED":
                toggle = findViewById(R.id.btn_Identified);
                break;
            case "ALL":
                toggle = findViewById(R.id.btn_All);
                break;
            case "SOLD":
                toggle = findViewById(R.id.btn_Sold);
                break;
            default:
                toggle = findViewById(R.id.btn_Sold);
                break;
        }

        // Checks and bolds the button for the starting filter; later changes are styled by
        // ToggleListener.
        toggle.setChecked(true);
        toggle.setTypeface(null, Typeface.BOLD);

        settings = GlobalSettings.getInstance(getApplicationContext());

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(settings.getPrimaryDealerCode());

        TextView tv = findViewById(R.id.toolbar_version);
        tv.setText(settings.getDealerName());

        TextView regNoTv = findViewById(R.id.regno);
        regNoTv.setText(settings.getRegNo());

        progress = findViewById(R.id.pbLoading);

        APIParams = settings.createInspectionHeader();

        ReadOnly = settings.getReadOnly();
    }

    @Override
    public void onDestroy() {
        mActivityState.setChangeState(TAG, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.booking_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Dashboard and logout go through SaveGreenItems so pending marks are posted before
            // the screen changes; settings opens straight away and leaves the marks in memory.
            case R.id.dashboard:

                MenuDashboard();
                return true;
            case R.id.settings: {

                MenuSettings();
                return true;
            }
            case R.id.logout: {

                MenuLogOut();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void MenuDashboard() {
        nextAction = "DASHBOARD";
        SaveGreenItems();
    }

    protected void MenuLogOut() {
        nextAction = "LOGOUT";
        SaveGreenItems();
    }

    protected void MenuSettings() {
        Intent intent = new Intent(this, ViewSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // When getLoggedIn rejects the stored login date, the date is cleared and the login screen
        // is started with CLEAR_TOP.
        if (!new Utilities().getLoggedIn(settings.getLoginDate())) {
            settings.putLoginDate("");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Each resume rebuilds the list from a fresh server response, so changes made on the item
        // screens show on return. The spinner is hidden again in ReceiveInspectionDetails or, when
        // offline, in getInspectionDetails.
        progress.setVisibility(View.VISIBLE);
        clearDetails();
        getInspectionDetails();

        super.onResume();
    }

    public void clearDetails()
    {
        LinearLayout ll = this.findViewById(R.id.inspectionList);
        ll.removeAllViews();
    }

    /**
     * Switches the filter to the tapped button's label and rebuilds the list from the data already
     * held, without a new request.
     */
    public void onToggle(View view)
    {
        ToggleButton toggle = (ToggleButton) view;

        RadioGroup r = (RadioGroup) view.getParent();
        // Checking id 0 first moves the group's checked id away from the tapped button, so the
        // following check of its own id is not ignored as a repeat and the listener runs even when
        // the tapped button was already selected.
        r.check(0);
        r = (RadioGroup) view.getParent();
        r.check(view.getId());

        // The upper-cased label must equal "SOLD", "IDENTIFIED" or "ALL" for filtering to work,
        // because every filter test compares against those literals. Locale.ROOT keeps the case
        // mapping the same whatever the device language.
        option = toggle.getText().toString().toUpperCase(Locale.ROOT);
        setDetails();
    }

    public void getInspectionDetails()
    {
        // The task reports back through ReceiveInspectionDetails. Offline, nothing is requested
        // and the list that onResume cleared stays empty until the next resume.
        if (Utilities.isDeviceOnline(this)) {
            APIClient.getInspectionDetails vd = new APIClient().new getInspectionDetails();
            vd.setOnResultsListener(this);
            vd.execute(APIParams);
        } else {
            progress.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void ReceiveInspectionDetails(APIResponseResult<InspectionDetail> inspection)
    {
        progress.setVisibility(View.INVISIBLE);

        // Any status other than success shows the server message, and the
        // list, already cleared in onResume, stays empty.
        if (!inspection.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, inspection.Message, Toast.LENGTH_LONG).show();
            return;
        }

        // A successful but empty response sets inspectionData to null and skips setDetails, so no
        // rows are shown.
        if (inspection.Value == null) {
            inspectionData = null;
        }
        else {
            inspectionData = inspection.Value;
            // Restores the section chosen on an earlier visit; setDetails then checks that it is
            // still listed under the current filter.
            intCurrentSection = settings.getCurrentIsSection();
            setDetails();
        }
    }

    /**
     * Rebuilds the whole list for the current filter: the unmapped group first when present, then
     * one view per visible section that has sub-sections, filling and opening only the current
     * one. It runs after each load and each filter change.
     */
    public void setDetails()
    {
        progress.setVisibility(View.VISIBLE);
        LinearLayout ll = this.findViewById(R.id.inspectionList);
        ll.removeAllViews();
        if ((inspectionData == null) || (inspectionData.Sections.length == 0)) {
            return;
        }
        // Slot 0 is for the unmapped group and slot i + 1 for Sections[i], matching the tags on
        // the section views. A fresh array means every section builds its rows again on its first
        // tap.
        sectionsLoaded = new Boolean[inspectionData.Sections.length + 1];
        // Add unmapped items for all option
        if ((inspectionData.UnmappedPreviousItems.length > 0) && (option.equals("ALL"))) {
            // The unmapped items get a synthetic section so they reuse the section view and its
            // tap handling. Its tag 0 sends taps to loadUnmapped, and its long press is ignored.
            final Section unmappedSection = new Section();
            unmappedSection.SectionId = 0;
            unmappedSection.SectionName = getString(R.string.unmapped_previous);
            unmappedSection.SectionRAG = "0";
            unmappedSection.Mandatory = true;
            unmappedSection.Identified = false;
            unmappedSection.Sold = false;
            View unmappedView = getSection(unmappedSection);
            unmappedView.setTag(0);
            sectionsLoaded[0] = false;
            // With no remembered section and an unmapped group present, the unmapped group is the
            // one that opens.
            if (intCurrentSection == -1) {
                intCurrentSection = 0;
            }
            if (intCurrentSection == 0) {
                loadUnmapped(unmappedView);
                // Expand last selected section
                final LinearLayout linearLayout = unmappedView.findViewById(R.id.inspectionDetailsList);
                final ImageView expande_ic = unmappedView.findViewById(R.id.imgExpand);
                linearLayout.setVisibility(View.VISIBLE);
                expande_ic.setImageResource(R.drawable.ic_unfold);
            }
            ll.addView(unmappedView);
            ll.refreshDrawableState();
        }
        // Check last selected section is valid
        Boolean validSection = false;
        // Only a positive index needs checking; -1 and 0 count as valid. The loop repeats the
        // listing filter, so a remembered section that the filter now hides is dropped. Example:
        // SOLD with remembered index 2 and Sections[1].Sold false never matches 2, so the index
        // becomes -1.
        if (intCurrentSection > 0) {
            for (int i=0; i<inspectionData.Sections.length; i++) {
                if (option.equals("SOLD") && (!inspectionData.Sections[i].Sold)) {
                    continue;
                }
                if (option.equals("IDENTIFIED") && (!inspectionData.Sections[i].Identified)) {
                    continue;
                }
                if (option.equals("SOLD") && (inspectionData.Sections[i].SectionRAG.equals("3"))) {
                    continue;
                }
                if (option.equals("IDENTIFIED") && (inspectionData.Sections[i].SectionRAG.equals("3"))) {
                    continue;
                }
                if (intCurrentSection == (i + 1)) {
                    validSection = true;
                    break;
                }
            }
        }
        else {
            validSection = true;
        }
        if (!validSection) {
            intCurrentSection = -1;
        }
        // List sections
        for (int i=0; i<inspectionData.Sections.length; i++) {
            // These four tests must stay in step with those in the validity loop above and in
            // loadSection, or the remembered index could point at a hidden section or a listed
            // section could open empty.
            if (option.equals("SOLD") && (!inspectionData.Sections[i].Sold)) {
                continue;
            }
            if (option.equals("IDENTIFIED") && (!inspectionData.Sections[i].Identified)) {
                continue;
            }
            if (option.equals("SOLD") && (inspectionData.Sections[i].SectionRAG.equals("3"))) {
                continue;
            }
            if (option.equals("IDENTIFIED") && (inspectionData.Sections[i].SectionRAG.equals("3"))) {
                continue;
            }
            View sectionView = getSection(inspectionData.Sections[i]);
            // The tag is the position plus one; the tap and long-press handlers read it back to
            // index Sections and sectionsLoaded.
            sectionView.setTag(i + 1);
            sectionsLoaded[i + 1] = false;
            // A section without sub-sections gets no view at all.
            if (inspectionData.Sections[i].SubSections.length != 0) {
                // With no valid remembered section, the first listed section becomes current and
                // opens; later sections fail both tests and stay collapsed. Example: SOLD, index
                // -1, Sections[0] not sold and Sections[1] sold with sub-sections: Sections[1]
                // opens and 2 is stored.
                if ((intCurrentSection == -1) || (intCurrentSection == (i + 1))) {
                    // Expand last selected section
                    intCurrentSection = i + 1;
                    loadSection(i, sectionView);
                    final LinearLayout linearLayout = sectionView.findViewById(R.id.inspectionDetailsList);
                    final ImageView expande_ic = sectionView.findViewById(R.id.imgExpand);
                    linearLayout.setVisibility(View.VISIBLE);
                    expande_ic.setImageResource(R.drawable.ic_unfold);
                }

                ll.addView(sectionView);
                ll.refreshDrawableState();
            }
        }
        // Stores the index actually used, so a fallback to the first listed section is remembered
        // as well.
        settings.putCurrentIsSection(intCurrentSection);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills a section view's inner list with its visible sub-section rows, each followed by its
     * visible item rows, all as siblings in one flat list. It repeats the section filter, so a
     * call for a hidden section adds nothing.
     */
    public void loadSection(Integer intSection, View sectionView)
    {
        if ((inspectionData == null) || (inspectionData.Sections.length == 0)) {
            return;
        }
        if (option.equals("SOLD") && (!inspectionData.Sections[intSection].Sold)) {
            return;
        }
        if (option.equals("IDENTIFIED") && (!inspectionData.Sections[intSection].Identified)) {
            return;
        }
        if (option.equals("SOLD") && (inspectionData.Sections[intSection].SectionRAG.equals("3"))) {
            return;
        }
        if (option.equals("IDENTIFIED") && (inspectionData.Sections[intSection].SectionRAG.equals("3"))) {
            return;
        }
        // Returning early here leaves sectionsLoaded unset, so a later tap tries again.
        if (inspectionData.Sections[intSection].SubSections.length == 0) {
            return;
        }
        LinearLayout ll = sectionView.findViewById(R.id.inspectionDetailsList);
        for (int intSubSection=0; intSubSection<inspectionData.Sections[intSection].SubSections.length; intSubSection++) {
            if (option.equals("SOLD") && (!inspectionData.Sections[intSection].SubSections[intSubSection].Sold)) {
                continue;
            }
            if (option.equals("IDENTIFIED") && (!inspectionData.Sections[intSection].SubSections[intSubSection].Identified)) {
                continue;
            }
            if (option.equals("SOLD") && (inspectionData.Sections[intSection].SubSections[intSubSection].SubSectionRAG.equals("3"))) {
                continue;
            }
            if (option.equals("IDENTIFIED") && (inspectionData.Sections[intSection].SubSections[intSubSection].SubSectionRAG.equals("3"))) {
                continue;
            }

            View subSectionView = getSubSection(inspectionData.Sections[intSection].SubSections[intSubSection]);
            ll.addView(subSectionView);
            ll.refreshDrawableState();
            if (inspectionData.Sections[intSection].SubSections[intSubSection].Items.length != 0) {
                for (int intItem = 0; intItem < inspectionData.Sections[intSection].SubSections[intSubSection].Items.length; intItem++) {
                    if (option.equals("SOLD") && (!inspectionData.Sections[intSection].SubSections[intSubSection].Items[intItem].Sold)) {
                        continue;
                    }
                    if (option.equals("IDENTIFIED") && (!inspectionData.Sections[intSection].SubSections[intSubSection].Items[intItem].Identified)) {
                        continue;
                    }
                    if (option.equals("SOLD") && (inspectionData.Sections[intSection].SubSections[intSubSection].Items[intItem].RAG.equals("3"))) {
                        continue;
                    }
                    if (option.equals("IDENTIFIED") && (inspectionData.Sections[intSection].SubSections[intSubSection].Items[intItem].RAG.equals("3"))) {
                        continue;
                    }

                    // The sub-section's type goes with each item row so loadItem can store it for
                    // the item screen.
                    View itemView = getItem(inspectionData.Sections[intSection].SubSections[intSubSection].Items[intItem],
                            inspectionData.Sections[intSection].SubSections[intSubSection].SubSectionType);
                    ll.addView(itemView);
                    ll.refreshDrawableState();
                }
            }
        }
        // Marks the section built, so later taps only toggle visibility rather than appending a
        // second copy of its rows.
        sectionsLoaded[intSection + 1] = true;
    }

    /**
     * Fills the unmapped group with one row per entry of UnmappedPreviousItems, ignoring the
     * filter. Each row shows section name, sub-section name and item details on three lines.
     */
    public void loadUnmapped(View unmappedView)
    {
        if ((inspectionData == null) || (inspectionData.UnmappedPreviousItems.length == 0)) {
            return;
        }
        LinearLayout ll = unmappedView.findViewById(R.id.inspectionDetailsList);
        for (int intItem=0; intItem<inspectionData.UnmappedPreviousItems.length; intItem++) {
            // Reuses the sub-section row layout but attaches no long-press handler, so these rows
            // take no part in green marking.
            View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.inspection_subsection, null);
            ImageView imgRag = v.findViewById(R.id.imgRagDetail);
            TextView tvDescription = v.findViewById(R.id.description);
            LinearLayout detailsLayout = v.findViewById(R.id.details);
            // The tag carries the whole previous item, which the click handler passes to
            // loadUnmappedItem.
            v.setTag(inspectionData.UnmappedPreviousItems[intItem]);
            String strNames = inspectionData.UnmappedPreviousItems[intItem].SectionName + "\n" +
                    inspectionData.UnmappedPreviousItems[intItem].SubSectionName;
            String strDescription = strNames + "\n" + inspectionData.UnmappedPreviousItems[intItem].ItemDetails;
            tvDescription.setText(strDescription);
            imgRag.setVisibility(View.VISIBLE);
            imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
            detailsLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUnmappedItem((UnmappedPreviousItem) v.getTag());
                }
            });
            ll.addView(v);
            ll.refreshDrawableState();
        }

        // Slot 0 is the unmapped group's entry in sectionsLoaded, so later taps only toggle it.
        sectionsLoaded[0] = true;
    }

    /**
     * Builds a collapsed section view with its RAG bar and handlers. The caller sets the tag and
     * decides whether to fill and open it.
     */
    public View getSection(Section section)
    {
        final View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.inspection_section, null);
        final ImageView imgRag = v.findViewById(R.id.imgRag);
        TextView tvDescription = v.findViewById(R.id.description);
        final ImageView expande_ic = v.findViewById(R.id.imgExpand);
        RelativeLayout detailsLayout = v.findViewById(R.id.details);
        tvDescription.setText(String.valueOf(section.SectionName));
        tvDescription.setTypeface(null, Typeface.BOLD);
        expande_ic.setImageResource(R.drawable.ic_unfold_more);
        String strRAG = section.SectionRAG;
        imgRag.setVisibility(View.VISIBLE);
        final LinearLayout linearLayout = v.findViewById(R.id.inspectionDetailsList);
        linearLayout.setVisibility(View.GONE);

        // RAG codes map to bar colours: "1" red, "2" amber, "3" green, anything else grey (the
        // unmapped group uses "0").
        switch (strRAG) {
            case "1":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragRed));
                break;
            case "2":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragAmber));
                break;
            case "3":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragGreen));
                break;
            default:
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                break;
        }

        // A pale blue background marks a mandatory section; the unmapped group is always built as
        // mandatory.
        if (section.Mandatory) {
            detailsLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag, set by setDetails after this method returns, selects the section.
                // Storing it makes the tapped section the one reopened after a reload.
                Integer intSectionIndex = (Integer)v.getTag();
                intCurrentSection = intSectionIndex;
                settings.putCurrentIsSection(intCurrentSection);
                // Rows are built only on the first tap; afterwards the tap just shows or hides the
                // inner list and swaps the fold icon.
                if (!sectionsLoaded[intSectionIndex]) {
                    if (intSectionIndex == 0) {
                        loadUnmapped(v);
                    } else {
                        loadSection(intSectionIndex - 1, v);
                    }
                }
                final LinearLayout linearLayout = v.findViewById(R.id.inspectionDetailsList);
                final ImageView expande_ic = v.findViewById(R.id.imgExpand);
                if (linearLayout.getVisibility() == View.GONE) {
                    linearLayout.setVisibility(View.VISIBLE);
                    expande_ic.setImageResource(R.drawable.ic_unfold);
                }
                else {
                    linearLayout.setVisibility(View.GONE);

                    expande_ic.setImageResource(R.drawable.ic_unfold_more);
                }
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press marks every eligible sub-section of the section at once, or clears
                // them all. It does nothing in read-only mode or on the unmapped group.
                if (ReadOnly) {
                    return true;
                }
                Integer intSectionIndex = (Integer)v.getTag();
                if (intSectionIndex == 0) {
                    return true;
                }
                // The rows must exist before they can be checked, so an unopened section is filled
                // here; it still stays collapsed.
                if (!sectionsLoaded[intSectionIndex]) {
                    loadSection(intSectionIndex - 1, v);
                }
                // blnGreenToGrey becomes true when any non-mandatory sub-section row shows grey;
                // then all eligible rows turn green, otherwise all turn grey. The isLongClickable
                // test picks sub-section rows out from the item rows in the same list, which is
                // why the tag can be cast to SubSection.
                boolean blnGreenToGrey = false;
                final LinearLayout linearLayout = v.findViewById(R.id.inspectionDetailsList);
                // Check subsections
                for (int childIndex=0; childIndex<linearLayout.getChildCount(); childIndex++) {
                    View vSubSection = linearLayout.getChildAt(childIndex);
                    if (vSubSection != null) {
                        if (vSubSection.isLongClickable()) {
                            if (!((SubSection)vSubSection.getTag()).Mandatory) {
                                ImageView subSectionImage = vSubSection.findViewById(R.id.imgRagDetail);
                                ColorDrawable colorDrawable = (ColorDrawable) subSectionImage.getBackground();
                                if (colorDrawable.getColor() == ContextCompat.getColor(v.getContext(), R.color.grey)) {
                                    blnGreenToGrey = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                boolean allSubsectionsGrey = true;
                boolean pastSubsectionsGreen = false;
                // Set subsection background
                for (int childIndex=0; childIndex<linearLayout.getChildCount(); childIndex++) {
                    View vSubSection = linearLayout.getChildAt(childIndex);
                    if (vSubSection != null) {
                        if (vSubSection.isLongClickable()) {
                            SubSection subSection = (SubSection) vSubSection.getTag();
                            if (!subSection.Mandatory) {
                                // Only non-mandatory sub-sections without items change colour, as
                                // in the single-row long press in getSubSection. A grey row that
                                // has items still counted in the first pass but keeps its colour
                                // here.
                                if (subSection.Items.length == 0) {
                                    ImageView subSectionImage = vSubSection.findViewById(R.id.imgRagDetail);
                                    // Same key format as getSubSection; SaveGreenItems splits it
                                    // back into two ids.
                                    String keyItem = subSection.SectionId + "," + subSection.SubSectionId;
                                    // isGrey is true when the server RAG is "3": such rows need a
                                    // key only while shown grey, and the others only while shown
                                    // green. Example: a row with server RAG "0" turned green adds
                                    // "12,4" to greenSubsections, and turning it grey again
                                    // removes it.
                                    Boolean isGrey = subSection.SubSectionRAG.equals("3");
                                    if (blnGreenToGrey) {
                                        subSectionImage.setBackgroundColor(ContextCompat.getColor(vSubSection.getContext(), R.color.ragGreen));
                                        if (isGrey) {
                                            greySubsections.remove(keyItem);
                                        } else if (!greenSubsections.contains(keyItem)) {
                                            // A row the user already turned green is listed once.
                                            greenSubsections.add(keyItem);
                                        }
                                    } else {
                                        subSectionImage.setBackgroundColor(ContextCompat.getColor(vSubSection.getContext(), R.color.grey));
                                        if (isGrey) {
                                            greySubsections.add(keyItem);
                                        } else {
                                            greenSubsections.remove(keyItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The section bar follows its rows: grey when every sub-section row is grey (or
                // there are none), otherwise green when any row is green and the section's server
                // RAG is "0" or "3". Red and amber sections keep their colour, and in other cases
                // the bar is left unchanged.
                final ImageView sectionImage = v.findViewById(R.id.imgRag);
                // Set section background
                for (int childIndex=0; childIndex<linearLayout.getChildCount(); childIndex++) {
                    View vSubSection = linearLayout.getChildAt(childIndex);
                    if (vSubSection != null) {
                        if (vSubSection.isLongClickable()) {
                            final ImageView subSectionImage = vSubSection.findViewById(R.id.imgRagDetail);
                            ColorDrawable colorDrawable = (ColorDrawable) subSectionImage.getBackground();
                            if (colorDrawable.getColor() != ContextCompat.getColor(v.getContext(), R.color.grey)) {
                                allSubsectionsGrey = false;
                            }
                            if (colorDrawable.getColor() == ContextCompat.getColor(v.getContext(), R.color.ragGreen)) {
                                pastSubsectionsGreen = true;
                            }
                        }
                    }
                }
                if (allSubsectionsGrey) {
                    sectionImage.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.grey));
                }
                else if (pastSubsectionsGreen) {
                    if (inspectionData != null) {
                        if (inspectionData.Sections.length > 0) {
                            if (
                                    (inspectionData.Sections[intSectionIndex - 1].SectionRAG.equals("0")) ||
                                            (inspectionData.Sections[intSectionIndex - 1].SectionRAG.equals("3"))
                                    ) {
                                sectionImage.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.ragGreen));
                            }
                        }
                    }
                }
                return true;
            }
        });

        return v;
    }

    /**
     * Builds one sub-section row tagged with its SubSection. A tap opens it on the item screen,
     * and a long press toggles its own colour.
     */
    public View getSubSection(SubSection subSection)
    {
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.inspection_subsection, null);
        ImageView imgRag = v.findViewById(R.id.imgRagDetail);
        TextView tvDescription = v.findViewById(R.id.description);
        LinearLayout detailsLayout = v.findViewById(R.id.details);
        v.setTag(subSection);
        tvDescription.setText(String.valueOf(subSection.SubSectionName));
        imgRag.setVisibility(View.VISIBLE);
        String strRAG = String.valueOf(subSection.SubSectionRAG);

        switch (strRAG) {
            case "1":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragRed));
                break;
            case "2":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragAmber));
                break;
            case "3":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragGreen));
                break;
            default:
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                break;
        }

        if (subSection.Mandatory) {
            detailsLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSubSection((SubSection)v.getTag());
            }
        });

        // Only editable, non-mandatory sub-sections with no items can be toggled; other rows take
        // the press without change.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SubSection subSection = (SubSection)v.getTag();
                if (ReadOnly) {
                    return true;
                }
                if (subSection.Mandatory) {
                    return true;
                }
                if (subSection.Items.length != 0) {
                    return true;
                }

                ImageView subSectionImage = v.findViewById(R.id.imgRagDetail);
                ColorDrawable colorDrawable = (ColorDrawable) subSectionImage.getBackground();
                String keyItem = subSection.SectionId + "," + subSection.SubSectionId;
                Boolean isGrey = subSection.SubSectionRAG.equals("3");
                // The current colour is read back from the bar, so the view holds the mark. Green
                // turns grey, and any other colour turns green.
                if (colorDrawable.getColor() == ContextCompat.getColor(v.getContext(), R.color.ragGreen)) {
                    subSectionImage.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.grey));
                    // Keys follow the same rule as the section long press: server-green rows are
                    // listed only while grey, the others only while green.
                    if (isGrey) {
                        greySubsections.add(keyItem);
                    } else {
                        greenSubsections.remove(keyItem);
                    }
                }
                else {
                    subSectionImage.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.ragGreen));
                    if (isGrey) {
                        greySubsections.remove(keyItem);
                    } else {
                        greenSubsections.add(keyItem);
                    }
                }
                // Recolours the parent section's bar to match the change.
                checkSectionRAG(subSection.SectionId);
                return true;
            }
        });

        return v;
    }

    /**
     * Finds the listed section view whose section has this id and recolours its bar from its inner
     * rows: green if any row shows green, otherwise grey. Sections whose server RAG is "1" or "2"
     * keep their colour, and the search stops at the first match.
     */
    public void checkSectionRAG(int intSectionID) {
        ImageView imgRag;
        boolean containsGreen = false;
        LinearLayout linearLayout = this.findViewById(R.id.inspectionList);
        for (int childIndex = 0; childIndex < linearLayout.getChildCount(); childIndex++) {
            View vSectionItem = linearLayout.getChildAt(childIndex);
            if (vSectionItem != null) {
                if (vSectionItem.isLongClickable()) {
                    // Long-clickable children of the outer list are section views. Their tag is
                    // the position plus one, and tag 0, the unmapped group, is passed over.
                    Integer intSectionIndex = (Integer) vSectionItem.getTag();
                    if (inspectionData != null) {
                        if (intSectionIndex > 0 && inspectionData.Sections[intSectionIndex - 1].SectionId == intSectionID) {
                            if (inspectionData != null) {
                                if (
                                        (inspectionData.Sections[intSectionIndex - 1].SectionRAG.equals("1")) ||
                                                (inspectionData.Sections[intSectionIndex - 1].SectionRAG.equals("2"))
                                ) {
                                    return;
                                }
                            }
                            LinearLayout detailsLayout = vSectionItem.findViewById(R.id.inspectionDetailsList);
                            // This scan looks at every row in the section, including item rows,
                            // because each row layout has a bar with the same id, so an item with
                            // RAG "3" also makes the section green.
                            for (int subSectionIndex = 0; subSectionIndex < detailsLayout.getChildCount(); subSectionIndex++) {
                                View vSubSectionItem = detailsLayout.getChildAt(subSectionIndex);
                                if (vSubSectionItem != null) {
                                    ImageView subSectionImage = vSubSectionItem.findViewById(R.id.imgRagDetail);
                                    ColorDrawable colorDrawable = (ColorDrawable) subSectionImage.getBackground();
                                    if (colorDrawable.getColor() == ContextCompat.getColor(vSubSectionItem.getContext(), R.color.ragGreen)) {
                                        containsGreen = true;
                                        break;
                                    }
                                }
                            }
                            imgRag = vSectionItem.findViewById(R.id.imgRag);
                            if (containsGreen) {
                                imgRag.setBackgroundColor(ContextCompat.getColor(vSectionItem.getContext(), R.color.ragGreen));
                            }
                            else {
                                imgRag.setBackgroundColor(ContextCompat.getColor(vSectionItem.getContext(), R.color.grey));
                            }
                            return;
                        }
                    }
                    else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds an item row with its RAG bar, tags it with an ItemHeader that holds the ids and
     * sub-section type loadItem needs, and shows video and picture icons when local media exists
     * for the item.
     */
    public View getItem(Item item, Integer intSubSectionType)
    {
        View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.inspection_item, null);
        ImageView imgRag = v.findViewById(R.id.imgRagDetail);
        TextView tvDescription = v.findViewById(R.id.description);
        LinearLayout detailsLayout = v.findViewById(R.id.details);
        ItemHeader itemHeader = new ItemHeader();
        itemHeader.SectionId = item.SectionId;
        itemHeader.SubSectionId = item.SubSectionId;
        itemHeader.ItemId = item.ItemId;
        itemHeader.SubSectionType = intSubSectionType;
        v.setTag(itemHeader);
        tvDescription.setText(String.valueOf(item.ItemDetails));
        tvDescription.setTypeface(null, Typeface.ITALIC);
        imgRag.setVisibility(View.VISIBLE);
        String strRAG = item.RAG;

        switch (strRAG) {
            case "1":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragRed));
                break;
            case "2":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragAmber));
                break;
            case "3":
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ragGreen));
                break;
            default:
                imgRag.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                break;
        }

        if (item.Mandatory) {
            detailsLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.paleBlue));
        }

        ImageView imgMediaVid = v.findViewById(R.id.imgMediaVid);
        ImageView imgMediaPic = v.findViewById(R.id.imgMediaPic);
        imgMediaVid.setVisibility(View.GONE);
        imgMediaPic.setVisibility(View.GONE);

        // Local media records are matched on inspection id and item id, and records with item id 0
        // are skipped. A file name containing ".MP4" in any case shows the video icon and any
        // other name shows the picture icon; the scan stops once both are shown.
        DatabaseHandler db = new DatabaseHandler(this);
        try {
            List<MediaItem> mediaItems = db.createMediaUploadsTableHelper().getAllMediaItems();
            Integer intInspectionID = settings.getInspectionId();
            Boolean videoAdded = false;
            Boolean pictureAdded = false;
            for (MediaItem currentItem: mediaItems) {
                if (currentItem.getInspectionId() == intInspectionID) {
                    if (currentItem.getItemId() != 0) {
                        if (currentItem.getItemId() == item.ItemId) {
                            if (currentItem.getFileName().toUpperCase().contains(".MP4")) {
                                if (!videoAdded) {
                                    imgMediaVid.setVisibility(View.VISIBLE);
                                    videoAdded = true;
                                }
                            }
                            else {
                                if (!pictureAdded) {
                                    imgMediaPic.setVisibility(View.VISIBLE);
                                    pictureAdded = true;
                                }
                            }
                        }
                    }
                    if (videoAdded && pictureAdded) {
                        break;
                    }
                }
            }
        }
        catch (Exception err) {}
        finally {
            // A failure while reading the table leaves both icons hidden; the handler is closed
            // either way.
            db.close();
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadItem((ItemHeader) v.getTag());
            }
        });

        return v;
    }

    /**
     * Opens the item screen for a new entry under this sub-section, stored with item id 0, after
     * pending marks are handled.
     */
    public void loadSubSection(SubSection subSection)
    {
        // A single-entry sub-section that already has an item does nothing on tap.
        if (subSection.SingleEntry) {
            if (subSection.Items.length > 0) {
                return;
            }
        }
        settings.putInspectionIDs(subSection.SectionId, subSection.SubSectionId, 0);
        settings.putISSubSectionType(subSection.SubSectionType);
        nextAction = "ITEM";
        SaveGreenItems();
    }

    /**
     * Stores the tapped item's ids and sub-section type for the item screen, then handles pending
     * marks before going there.
     */
    public void loadItem(ItemHeader itemHeader)
    {
        settings.putInspectionIDs(itemHeader.SectionId, itemHeader.SubSectionId, itemHeader.ItemId);
        settings.putISSubSectionType(itemHeader.SubSectionType);
        nextAction = "ITEM";
        SaveGreenItems();
    }

    /**
     * Unmapped items are identified by section and sub-section names instead of ids; the third
     * name is left empty and the item id is stored separately.
     */
    public void loadUnmappedItem(UnmappedPreviousItem unmappedItem)
    {
        settings.putInspectionNames(unmappedItem.SectionName, unmappedItem.SubSectionName, "");
        settings.putISItemID(unmappedItem.ItemId);
        settings.putISSubSectionType(unmappedItem.SubSectionType);
        nextAction = "UNMAPPED";
        SaveGreenItems();
    }

    /**
     * Shared exit path. When editable with pending marks, it posts them and the reply handler then
     * opens the screen named by nextAction; otherwise it opens that screen at once.
     */
    public void SaveGreenItems() {
        boolean APIRequired = false;
        // This local hides the APIParams field, leaving the load request untouched.
        SaveGreenItemsRequest APIParams = new SaveGreenItemsRequest();

        if ((!ReadOnly) && (greenSubsections.size() > 0 || greySubsections.size() > 0)) {
            // Green entries fill the array first and grey ones after, with j running across both
            // loops. Example: green ["12,4"] and grey ["12,7"] give {12, 4, isGreen true} then
            // {12, 7, isGreen false}, both with ItemId 0 because marks apply to whole
            // sub-sections.
            APIParams.GreenItem = new postGreenItems[greenSubsections.size() + greySubsections.size()];
            int j = 0;
            for (int i = 0; i < greenSubsections.size(); i++) {
                String[] ids = greenSubsections.get(i).split(",");
                APIParams.GreenItem[j] = new postGreenItems();
                APIParams.GreenItem[j].ItemId = 0;
                APIParams.GreenItem[j].isGreen = true;
                // A key whose parts do not parse is sent as section 0, sub-section 0 rather than
                // failing the whole request.
                try {
                    APIParams.GreenItem[j].SectionId = Integer.parseInt(String.valueOf(ids[0]));
                    APIParams.GreenItem[j].SubSectionId = Integer.parseInt(String.valueOf(ids[1]));
                } catch (NumberFormatException nfe) {
                    APIParams.GreenItem[j].SectionId = 0;
                    APIParams.GreenItem[j].SubSectionId = 0;
                }
                j++;
            }
            for (int i = 0; i < greySubsections.size(); i++) {
                String[] ids = greySubsections.get(i).split(",");
                APIParams.GreenItem[j] = new postGreenItems();
                APIParams.GreenItem[j].ItemId = 0;
                APIParams.GreenItem[j].isGreen = false;
                try {
                    APIParams.GreenItem[j].SectionId = Integer.parseInt(String.valueOf(ids[0]));
                    APIParams.GreenItem[j].SubSectionId = Integer.parseInt(String.valueOf(ids[1]));
                } catch (NumberFormatException nfe) {
                    APIParams.GreenItem[j].SectionId = 0;
                    APIParams.GreenItem[j].SubSectionId = 0;
                }
                j++;
            }
            APIParams.InspectionId = settings.getInspectionId();
            APIParams.APIHeader = settings.createApiHeader();
            APIRequired = true;
        }

        if (APIRequired) {
            progress.setVisibility(View.VISIBLE);
            // Offline, the screen stays put, the marks stay listed and no navigation happens.
            if (Utilities.isDeviceOnline(this)) {
                APIClient.saveGreenItems vd = new APIClient().new saveGreenItems();
                vd.setOnResultsListener(this);
                vd.execute(APIParams);
            } else {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(this, R.string.waiting_for_network, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // With nothing to send, or in read-only mode, the next screen opens at once; an
            // unknown nextAction opens nothing.
            switch (nextAction) {
                case "ITEM":
                    goItem();
                    break;
                case "DASHBOARD":
                    goMenuDashboard();
                    break;
                case "LOGOUT":
                    goMenuLogOut();
                    break;
                case "UNMAPPED":
                    goUnmappedItem();
                    break;
                case "BACK":
                    goMenuInspection();
                    break;
            }
        }
    }

    @Override
    public void ReceiveSaveGreenItems(APIResponseResult<Integer> Response)
    {
        progress.setVisibility(View.INVISIBLE);

        // A failed save shows an error but still continues to the requested screen. A saved one
        // empties both lists, since the marks are now the server's state that the next load shows.
        if (!Response.Status.equals(StatusCodes.success)) {
            Toast.makeText(this, R.string.green_error, Toast.LENGTH_LONG).show();
        } else {
            greenSubsections.clear();
            greySubsections.clear();
        }

        // Same routing as SaveGreenItems uses when it has nothing to send; both switches must list
        // the same actions.
        switch (nextAction) {
            case "ITEM":
                goItem();
                break;
            case "DASHBOARD":
                goMenuDashboard();
                break;
            case "LOGOUT":
                goMenuLogOut();
                break;
            case "UNMAPPED":
                goUnmappedItem();
                break;
            case "BACK":
                goMenuInspection();
                break;
        }
    }

    public void goMenuLogOut() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goMenuDashboard() {
        // Resets the dashboard to its first tab before returning to it.
        settings.putDashboardTab(0);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goMenuInspection() {
        Intent intent = new Intent(this, InspectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goUnmappedItem() {
        Intent intent = new Intent(this, InspectionUnmappedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void goItem() {
        Intent intent;
        // Sub-section type 3 is handled by the tyre screen
        if (settings.getISSubSectionType() != 3) {
            intent = new Intent(this, InspectionItemActivity.class);
        }
        else {
            intent = new Intent(this, InspectionTyreActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Back does not call the superclass: it handles pending marks, then starts InspectionActivity
     * with CLEAR_TOP.
     */
    @Override
    public void onBackPressed() {
        nextAction = "BACK";
        SaveGreenItems();
    }


    /**
     * One static listener serves the filter group. It checks and bolds the child whose id was
     * selected and unchecks and unbolds the rest, so the ToggleButtons act as a single-choice
     * group.
     */
    static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Every child of the group must be a ToggleButton for this cast to succeed.
            for (int i = 0; i < group.getChildCount(); i++) {

                ToggleButton view = (ToggleButton) group.getChildAt(i);
                if (view.getId() == checkedId) {
                    view.setTypeface(null, Typeface.BOLD);
                } else {
                    view.setTypeface(null, Typeface.NORMAL);
                }
                view.setChecked(view.getId() == checkedId);
            }
        }
    };

}
