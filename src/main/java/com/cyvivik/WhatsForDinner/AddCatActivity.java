/*
 * Lists one section group for the user to customise. onResume reads the group name from the
 * launching intent, fetches that group's SectionList from the settings and feeds its flattened
 * child list to AddAdapter. Tapping a group entry opens another AddCatActivity for that group.
 * Tapping a child section flips its enabled flag in the settings and swaps its check mark and add
 * label in place. Both the back and done buttons return to CustomizeActivity.
 */
package com.cyvivik.WhatsForDinner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivik.WhatsForDinner.support.SectionList;

import java.util.List;

public class AddCatActivity extends NNActivity
{
/**
 * Intent extra naming the section group to show; when the extra is missing, getSectionGroup
 * receives null.
 */
public static final String GROUP_NAME_EXTRA = "group_name"; 
private ListView mListView = null;
private SectionList mSectionList = null;
private LayoutInflater mInflater;
private AddAdapter mAdapter;
private String mGroupName;

private AdapterView.OnItemClickListener mItemListener
  = new AdapterView.OnItemClickListener()
{
   public void onItemClick(AdapterView<?> adapter,
                           View v,
                           int pos,
                           long id)
   {
      String section = (String)adapter.getItemAtPosition(pos);

      // Positions are checked against mSectionList, the list the adapter was built from, so a list
      // position and a section index refer to the same entry.
      if (!mSectionList.isChildSection(pos))
      {
         Intent i = new Intent(AddCatActivity.this, AddCatActivity.class);
         i.putExtra(GROUP_NAME_EXTRA, section);
         startActivity(i);
      }
      else
      {
         // Toggles the flag: an enabled section becomes disabled and a disabled one becomes
         // enabled. The row's icons are then set directly, so the change shows without waiting for
         // a redraw.
         boolean enabled = !mSettings.getSectionEnabled(section);
         mSettings.setSectionEnabled(section, enabled);

         // update just this view
         ImageView removeOption = (ImageView)v.findViewById(R.id.check);
         TextView addOption = (TextView)v.findViewById(R.id.add);
         removeOption.setVisibility(enabled ? View.VISIBLE : View.GONE);
         addOption.setVisibility(enabled ? View.GONE : View.VISIBLE);
      }

      ((AddAdapter)(adapter.getAdapter())).notifyDataSetChanged();
   }
};


/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState)
{
   super.onCreate(savedInstanceState);
   setContentView(R.layout.add_cat);
   
   Button backButton = (Button)findViewById(R.id.back_button);
   backButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
         goBack();
      }
   });

   Button doneButton = (Button)findViewById(R.id.done_button);
   doneButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
         goBack();
      }
   });
   
   // if we are using the main title image, show it and hide the text header
   if (getResources().getString(R.string.use_header_img).equals("true")) {
      ((ImageView)findViewById(R.id.main_title_img)).setVisibility(View.VISIBLE);
      ((TextView)findViewById(R.id.main_title)).setVisibility(View.GONE);
   }

   mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   mListView = (ListView)findViewById(R.id.cat_list);
   mListView.setOnItemClickListener(mItemListener);
}

/** Called when resuming the activity after a pause has been ended */
@Override
public void onResume() {
	super.onResume();
	// Reloaded on every resume rather than once in onCreate, so enabled flags changed in a child
	// screen are picked up when the user comes back.
	mGroupName = getIntent().getStringExtra(GROUP_NAME_EXTRA);
	mSectionList = mSettings.getSectionGroup(mGroupName);
    mAdapter = new AddAdapter(this, mSectionList.getFlatChildList());
    mListView.setAdapter(mAdapter);
    mListView.invalidate();
}
	
@Override
public void goBack()
{
   // Always goes to CustomizeActivity rather than the previous screen, even when this instance was
   // opened from a parent group.
   Intent i = new Intent(getApplicationContext(), CustomizeActivity.class);
   startActivity(i);
   finish();
}

@Override
protected void init() {
	super.init();
}

	
class AddAdapter extends ArrayAdapter<String>
{
   public AddAdapter(Context context, List<String> sections)
   {
      super(context, R.layout.section_setting, sections);
   }

   @Override
   public View getView (int position, View convertView, ViewGroup parent)
   {
      LinearLayout section;
      // Reuses a recycled row when the list offers one; otherwise inflates a new add_cat_item row.
      if(convertView != null)
      {
         section = (LinearLayout)convertView;
      }
      else
      {
         section = (LinearLayout)
            mInflater.inflate(R.layout.add_cat_item, mListView, false);
      }

      String sectionName = getItem(position);
      TextView sectionTitle = (TextView)(section.findViewById(R.id.section_name));
      sectionTitle.setText(sectionName);

      ImageView groupOption = (ImageView)section.findViewById(R.id.expander);
      ImageView removeOption = (ImageView)section.findViewById(R.id.check);
      TextView addOption = (TextView)section.findViewById(R.id.add);

      // Each row shows exactly one marker: the expander for a group, the check for an enabled
      // child, or the add label for a disabled child.
      boolean isGroup = !mSectionList.isChildSection(position);
      groupOption.setVisibility(isGroup ? View.VISIBLE : View.GONE);
      boolean enabled = mSettings.getSectionEnabled(sectionName);
      removeOption.setVisibility((!isGroup && enabled)
                                 ? View.VISIBLE : View.GONE);
      addOption.setVisibility((!isGroup && !enabled)
                              ? View.VISIBLE : View.GONE);
		
      return section;
   }
   	
   ListView mListView;
}
}
