/*
 * Builds a settings screen with an alerts toggle, a font-size slider and, unless settings report a
 * single section, a list of sections that can be enabled, removed or reordered by dragging. Each
 * listener writes its change to mSettings as soon as a control changes. The slider must be
 * assigned in onCreate before init reads it. onResume reloads the section names into mSectionList,
 * the Vector backing the SectionAdapter shown in the CustomizeListView. A drag starts on
 * ACTION_DOWN over a row's drag handle and is drawn by the DragLayer while moving; on ACTION_UP,
 * moveSection stores the new order and reloads the list.
 */
package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.util.List;
import java.util.Vector;

public class CustomizeActivity extends NNActivity {
    private LayoutInflater mInflater;
    private SeekBar mSlider;
    private CheckBox mAlertCheckBox;
    private CheckBox mThumbCheckBox;
    private Button mCatAddButton;
    private CustomizeListView mCatList;
    private DragLayer mDragLayer;
    private SectionAdapter mSectionAdapter;
    private Vector<String> mSectionList;
    /**
     * Name of the section being dragged, or null when no drag is active. It is static, so
     * isDragging can be asked without an instance.
     */
    private static String mDragSection;
    private CompoundButton.OnCheckedChangeListener mSectionCheckListener;
    private View.OnTouchListener mDragTouchListener;
    private View.OnClickListener mSectionDeleteListener;
    private long mLastScroll = 0;  // Time the last drag-scroll was performed
    
    /**
     * Inflates section_setting rows. In "grouped" style each row shows a delete button and no
     * checkbox; in any other style it shows a checkbox and no delete button.
     */
    class SectionAdapter extends ArrayAdapter<String> {
        // This is here solely for the drag logic below.  Don't use this for other stuff.
        private SparseArray<View> mChildViews = new SparseArray<View>();
        
        public SectionAdapter(Context c, List<String> sections) {
            super(c, R.layout.section_setting, sections);
        }
        
        /**
         * Returns the row view most recently handed out for this position, or null if there is
         * none. INVALID_POSITION (-1) is never stored, so a touch between or outside rows yields
         * null.
         */
        public View getChildView(int position) {
            return mChildViews.get(position);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout section;
            
            // Visibility is only set when a row is inflated; a recycled row keeps it, because the
            // style resource is the same for every row.
            if (convertView != null) {
                section = (LinearLayout)convertView;
            } else {
                section = (LinearLayout)mInflater.inflate(R.layout.section_setting, mCatList, false);
                if (getResources().getString(R.string.cat_style).equals("grouped")) {
                    CheckBox cb = (CheckBox)section.findViewById(R.id.section_checkbox);
                    cb.setVisibility(View.GONE);
                } else {
                    ImageButton db = (ImageButton)section.findViewById(R.id.section_del_button);
                    db.setVisibility(View.GONE);
                }
            }
            
            // The drag listener takes this cache as the bitmap that DragLayer floats under the
            // finger.
            section.setDrawingCacheEnabled(true);

            TextView sectionTitle = (TextView)section.findViewById(R.id.section_name);
            sectionTitle.setText(getItem(position));
            
            // An empty settings_font keeps the default typeface; otherwise the font is loaded from
            // assets/fonts/.
            String settingsFont = getString(R.string.settings_font);
            if (settingsFont.length() > 0) {
                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + settingsFont);
                sectionTitle.setTypeface(face);
            }
            
            // The drag handle takes no input itself; drags are picked up by the list's touch proxy.
            ImageView dragHandle = (ImageView)section.findViewById(R.id.drag_handle);
            dragHandle.setEnabled(false);

            CheckBox cb = (CheckBox)section.findViewById(R.id.section_checkbox);
            // On a recycled row, the listener from the earlier bind is still attached, so
            // setChecked may fire it. Because the title was already set above, it writes back the
            // same value just read for this row's section.
            cb.setChecked(mSettings.getSectionEnabled(getItem(position)));
            cb.setOnCheckedChangeListener(mSectionCheckListener);

            ImageButton db = (ImageButton)section.findViewById(R.id.section_del_button);
            db.setOnClickListener(mSectionDeleteListener);
            
            // Records the row for getChildView, which the drag listener uses to map a touch
            // position to its row.
            mChildViews.put(position, section);
            
            return section;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize);

        ImageButton about = (ImageButton) findViewById(R.id.about_button);
        about.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), AboutActivity.class);
                    startActivity(i);
                }
        });

        // Progress 0 to 10 is stored directly as the font size setting.
        mSlider = (SeekBar) findViewById(R.id.font_slider);
        mSlider.setProgressDrawable(getResources().getDrawable(R.drawable.slider));
        mSlider.setMax(10);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // When use_header_img is "true", the text title is swapped for the header image.
        if (getResources().getString(R.string.use_header_img).equals("true")) {
            ImageView headerImg = (ImageView)findViewById(R.id.main_title_img);
            headerImg.setVisibility(View.VISIBLE);
            TextView headerText = (TextView)findViewById(R.id.main_title);
            headerText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes changes made while another screen was in front, such as
        // AddCatActivity, appear in the list.
        loadSectionList();
        TabMenuBar menu = (TabMenuBar)findViewById(R.id.customize_menu_bar);
        menu.setChecked(TabMenuBar.Tabs.CUSTOMIZE_TAB);
    }
    
    /**
     * True from an ACTION_DOWN on a drag handle until that drag's ACTION_UP or ACTION_CANCEL.
     */
    public static boolean isDragging() {
        return (mDragSection != null);
    }
    
    @Override
    protected void init() {
        super.init();
        
        mAlertCheckBox = (CheckBox)findViewById(R.id.alerts_cb);
        if (getResources().getString(R.string.show_alerts).equals("true")) {
            mAlertCheckBox.setChecked(mSettings.getAlertsEnabled());
            mAlertCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton cb, boolean checked) {
                        // Reads the box itself rather than the checked argument; both carry the
                        // same state.
                        mSettings.setAlertsEnabled(mAlertCheckBox.isChecked());
                    }
                }
            );
        } else {
            View alertsSetting = findViewById(R.id.alerts_setting);
            alertsSetting.setVisibility(View.GONE);
        }
        
        // Progress is set before the listener is attached, so loading the stored size does not
        // write it back.
        mSlider.setProgress(mSettings.getFontSize());
        mSlider.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change is stored at once, including steps made by code as well as by
                    // the user.
                    mSettings.setFontSize(mSlider.getProgress());
                }
                
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            }
        );
        
        String settingsFont = getString(R.string.settings_font);
        if (settingsFont.length() > 0) {
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + settingsFont);
            TextView fontSection = (TextView) findViewById(R.id.font_setting_text);
            fontSection.setTypeface(face);
            TextView alertsSection = (TextView) findViewById(R.id.alerts_setting_text);
            alertsSection.setTypeface(face);
        }
        
        mCatAddButton = (Button)findViewById(R.id.custom_cats_add_cat_button);
        // With a single section, mCatList, mSectionList and the adapter stay null. loadSectionList
        // repeats this check before touching them.
        if (!mSettings.isSingleSection()) {
            // The add button appears only in "grouped" style, where the list shows enabled
            // sections only.
            if (getResources().getString(R.string.cat_style).equals("grouped")) {
                mCatAddButton.setVisibility(View.VISIBLE);
                mCatAddButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(CustomizeActivity.this, AddCatActivity.class);
                            startActivity(i);
                        }
                    }
                );
            }
            // The section name is read from the title beside the checkbox, so the checkbox must be
            // a direct child of the row's LinearLayout.
            mSectionCheckListener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton cb, boolean checked) {
                    LinearLayout section = (LinearLayout) cb.getParent();
                    TextView sectionTitle = (TextView) section.findViewById(R.id.section_name);
                    String sectionName = sectionTitle.getText().toString();
                    mSettings.setSectionEnabled(sectionName, checked);
                    // A section's alert checkbox can only be used while the section itself is
                    // enabled.
                    if (getResources().getString(R.string.show_alerts).equals("true")) {
                        CheckBox alert = (CheckBox) section.findViewById(R.id.alert_checkbox);
                        alert.setEnabled(checked);
                    }
                }
            };

            // Asks for confirmation, then marks the section disabled in settings and drops it from
            // the adapter. In "grouped" style, a later reload also leaves it out, since only
            // enabled sections are loaded.
            mSectionDeleteListener = new View.OnClickListener() {
                public void onClick(View v) {
                    final View view = v;
                    final AlertDialog.Builder dlg = new AlertDialog.Builder(CustomizeActivity.this)
                        .setTitle("Confirm Remove")
                        .setMessage("Are you sure you want to remove this category?")
                        .setPositiveButton("Remove",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    LinearLayout section = (LinearLayout) view.getParent();
                                    TextView sectionTitle = (TextView) section.findViewById(R.id.section_name);
                                    String sectionName = sectionTitle.getText().toString();
                                    mSettings.setSectionEnabled(sectionName, false);
                                    mSectionAdapter.remove(sectionName);
                                    mSectionAdapter.notifyDataSetChanged();
                                }
                            }
                        ).setNegativeButton(getResources().getString(R.string.button_cancel), null);
                    dlg.show();
                }
            };
            
            // CustomizeListView.onTouchEvent calls this first. Returning true consumes the event;
            // returning false lets ListView handle it normally, so scrolling still works when no
            // drag is active.
            mDragTouchListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    try {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            int pos = mCatList.pointToPosition((int) e.getX(), (int) e.getY());
                            View c = mSectionAdapter.getChildView(pos);
                            if (c != null) {
                                ImageView dragHandle = (ImageView) c.findViewById(R.id.drag_handle);
                                int x = (int) e.getX();
                                // A drag starts only when the touch x lies within the handle's
                                // left and right edges; touches elsewhere on the row return false.
                                if (x >= dragHandle.getLeft() && x <= dragHandle.getRight()) {
                                    ViewGroup vg = (ViewGroup)c;
                                    TextView t = (TextView)vg.findViewById(R.id.section_name);
                                    mDragSection = t.getText().toString();
                                    // The floating image is drawn 10 px above the touch point; for
                                    // example, a touch at y = 150 puts the image top at 140.
                                    mDragLayer.setDragInfo(c.getDrawingCache(), (int)e.getY() - 10);
                                    return true;
                                }
                            }
                            return false;
                        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                            if (mDragSection != null) {
                                // Edge scrolling happens at most once per 400 ms, so a finger held
                                // past the list edge steps one row at a time rather than once per
                                // move event.
                                if (mLastScroll + 400 < System.currentTimeMillis()) {
                                    int count = mCatList.getChildCount();
                                    // topPos is the first visible row, and bottomPos is the row
                                    // under the last visible child's top. For example, with rows 3
                                    // to 8 visible and the finger above the list, setSelection(2)
                                    // brings row 2 into view.
                                    int topPos = mCatList.pointToPosition(1, 1);
                                    int bottomPos = mCatList.pointToPosition(1, mCatList.getChildAt(count - 1).getTop());
                                    if (e.getY() < 0 && topPos > 0) {
                                        mCatList.setSelection(topPos - 1);
                                    } else if (e.getY() > mCatList.getMeasuredHeight() && bottomPos < mSectionAdapter.getCount() - 1) {
                                        mCatList.setSelection(bottomPos + 1);
                                    }
                                    // The timer restarts whenever the interval has passed, even if
                                    // no scroll was needed.
                                    mLastScroll = System.currentTimeMillis();
                                }
                                mDragLayer.updateDragInfo((int)e.getY() - 10);
                                return true;
                            }
                        } else if (e.getAction() == MotionEvent.ACTION_UP) {
                            if (mDragSection != null) {
                                mDragLayer.clearDragInfo();
                                int y = (int)e.getY();
                                // A drop outside any row maps to the nearest end. For example,
                                // above the list gives 0, and below a 12-section list gives 11.
                                int pos = mCatList.pointToPosition(0, y);
                                if (pos == ListView.INVALID_POSITION) {
                                    if (y < 0) {
                                        pos = 0;
                                    } else {
                                        pos = mCatList.getCount() - 1;
                                    }
                                }
                                // This must run before mDragSection is cleared, because
                                // moveSection reads it.
                                moveSection(pos);
                                mDragSection = null;
                                mCatList.invalidate();
                                return true;
                            }
                        } else if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                            if (mDragSection != null) {
                                mDragLayer.clearDragInfo();
                                mDragSection = null;
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in the handling above is logged, and the event is left for
                        // ListView.
                        Log.e("CustomizeActivity.mDragTouchListener.onTouch", "Guessed pos from point wrong: " + ex);
                        return false;
                    }
                    
                    // Events that were not handled above are consumed only while a drag is active;
                    // an ACTION_MOVE with no drag returns false.
                    return (mDragSection != null);
                }
            };

            mCatList = (CustomizeListView)findViewById(R.id.cat_list);
            // The proxy is set up before the adapter, so the list's touch handling includes drag
            // detection from the first row.
            mCatList.setTouchProxy(mDragTouchListener);

            mDragLayer = (DragLayer)findViewById(R.id.drag_layer);
            
            // The adapter holds this same Vector, so loadSectionList refills it in place instead
            // of replacing it.
            mSectionList = new Vector<String>();
            mSectionAdapter = new SectionAdapter(this, mSectionList);
            
            mCatList.setAdapter(mSectionAdapter);
            
            // Font settings
            String sectionFont = getString(R.string.section_font);
            if (sectionFont.length() > 0) {
                Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + sectionFont);
                TextView settingsSection = (TextView) findViewById(R.id.custom_settings_section);
                settingsSection.setTypeface(face);
                TextView catsSection = (TextView) findViewById(R.id.custom_cats_section);
                catsSection.setTypeface(face);
            }

            mCatList.invalidate();
        } else {
            (findViewById(R.id.custom_cats_section)).setVisibility(View.GONE);
        }
    }
    
    /**
     * Stores the dragged section at pos and reloads the list from settings so the rows show the
     * saved order. INVALID_POSITION is skipped.
     */
    private void moveSection(int pos) {
        if (pos != ListView.INVALID_POSITION) {
            mSettings.moveSection(mDragSection, pos);
            loadSectionList();
        }
    }
    
    /**
     * "Grouped" style lists only enabled sections; other styles list all sections with their
     * checkboxes. Clearing and refilling keeps the adapter's Vector instance.
     */
    private void loadSectionList() {
        if (!mSettings.isSingleSection()) {
            Vector<String> sectionList;
            if (getResources().getString(R.string.cat_style).equals("grouped")) {
                sectionList = mSettings.getEnabledSectionList();
            } else {
                sectionList = mSettings.getSectionList();
            }
            
            mSectionList.clear();
            mSectionList.addAll(sectionList);
            mSectionAdapter.notifyDataSetChanged();
        }
    }
}
