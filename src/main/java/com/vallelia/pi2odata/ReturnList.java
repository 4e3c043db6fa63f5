package com.vallelia.pi2odata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.BaseActivity;

/**
 * Lists the returned messages and reports the user's choice back to the caller through the
 * "Cancel" extra.
 */
public class ReturnList extends BaseActivity {
  // Variables
  public String source = "";

  // Will be called when create the screen
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.return_table_layout);

    // Get received bundle from previous activity
    Intent intent = getIntent();
    String overwriteStatus = getIntent().getExtras().getString("overwrite");
    ArrayList<String> returnList = intent
        .getStringArrayListExtra("returnList");
    source = getIntent().getExtras().getString("source");

    // Instances
    ListView lv = (ListView) findViewById(R.id.lv_returntable);
    Button btn_ok = (Button) findViewById(R.id.btn_ok);
    Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

    // List View adapter
    lv.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
        R.layout.returntable_list_item, R.id.tv_returnMessage, returnList));
    
    // Handling the overwrite status & show the cancel button
    if (overwriteStatus != null && overwriteStatus.equalsIgnoreCase("x")) {
      btn_cancel.setVisibility(View.VISIBLE);
    }

    // On click listeners
    btn_ok.setOnClickListener(view -> onOkClick(view));
    btn_cancel.setOnClickListener(view -> onCancelClick(view));
  }

  /**
   * Will be called on click of cancel button
   */
  private void onCancelClick(View v) {
    // "yes" tells the caller to drop the overwrite.
    Intent intent = new Intent();
    intent.putExtra("Cancel", "yes");
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Will be called on click of Ok button
   */
  private void onOkClick(View v) {
    // Only a caller whose source is "home" gets "no" back. Other callers get no result set, which
    // Android delivers as RESULT_CANCELED.
    if (source.equals("home")) {
      Intent intent = new Intent();
      intent.putExtra("Cancel", "no");
      setResult(RESULT_OK, intent);

      finish();
    } else {
      finish();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
