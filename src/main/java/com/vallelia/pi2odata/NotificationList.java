/*
 * Shows the entries of AppState.searchResults as a tappable list and returns the chosen one to the
 * caller. onCreate copies the shared results, strips leading zeros and drops repeats before
 * handing them to ListItemAdapter. Tapping an item sets RESULT_OK with the item text and its
 * position, then clears the shared scan and search lists. A click or touch on the root layout
 * closes the screen without setting a result.
 */
package com.vallelia.pi2odata;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import unnamed.AppState;
import unnamed.BaseActivity;
import unnamed.ListItemAdapter;

public class NotificationList extends BaseActivity implements View.OnClickListener {
	// Variables
   public ArrayAdapter<String> adapter;
  
    public NotificationList() {
          super();
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.actions);     
          ArrayList<String> prod = new ArrayList<String>();
          ArrayList<String> temp = new ArrayList<String>();
          ArrayList<String> productList = new ArrayList<String>();
          
          ListView list = (ListView) findViewById(R.id.listView1);
           
          prod.clear();
      
          temp.addAll(AppState.searchResults);
          // Collect the entries without leading zeros, skipping duplicates
          if(temp.size() != 0){
	          for (int i = 0; i < temp.size(); i++) {
	        	  String delNum = temp.get(i);
	        	  // The pattern removes leading zeros but keeps a final zero, so "00123" becomes
	        	  // "123" and "000" becomes "0". "0042" and "42" both become "42", and only the
	        	  // first one is kept.
	        	  if (!prod.contains(delNum.replaceFirst("^0+(?!$)", ""))) {
	                      prod.add(temp.get(i).replaceFirst("^0+(?!$)", ""));
	               }
	          }
          }else if(productList.size() != 0){
	          for (int i = 0; i < productList.size(); i++) {
	        	  String delNum = productList.get(i);
	        	  if (!prod.contains(delNum.replaceFirst("^0+(?!$)", ""))) {
	                      prod.add(productList.get(i).replaceFirst("^0+(?!$)", ""));
	               }
	          }
          
          }
          // Set Adapter
          adapter = new ListItemAdapter(NotificationList.this,
                      R.layout.detail_entry_list_item, prod);
          list.setAdapter(adapter);
          // The adapter refreshes the list automatically whenever its contents change.
          adapter.setNotifyOnChange(true);

          list.setOnItemClickListener((adapter, view, position, id) -> returnSelectedItem(list, adapter, view, position, id));
          
          RelativeLayout rlrootActions = (RelativeLayout) findViewById(R.id.root);
          rlrootActions.setOnClickListener(this);
          rlrootActions.setOnTouchListener((w, event) -> onRootTouched(w, event));
     }

	@Override
    public void onClick(View v) {
    	 
          finish();
    }
      
      @Override
      public void onBackPressed() {
    	super.onBackPressed();
      }
      private boolean onRootTouched(View view, MotionEvent event) {
    	  finish();
			// Returns false, so the touch is not consumed even though the screen is already
			// finishing.
			return false;
	  }
    
    @Override
    public void onStart() {
          super.onStart();
    }

    @Override
    public void onStop() {
          super.onStop();
    }  
    
    private void returnSelectedItem(ListView list, AdapterView<?> adapt, View view, int pos, long id) {
		Intent intent = new Intent();
		intent.putExtra("Product", list.getItemAtPosition(pos).toString());
		// The position is the row index in the deduplicated list, sent as a string.
		intent.putExtra("Position", String.valueOf(pos));
		setResult(RESULT_OK, intent);
		// Clears the shared scan and search lists so the next search starts empty.
		AppState.scannedEans.clear();
		AppState.searchResults.clear();
		finish();
	}
   
}
