/*
 * Shows the count it was given, 0 when absent, in an edit field; on OK it parses the text as a
 * double and finishes with RESULT_OK and that value. Text that does not parse keeps the screen
 * open with a toast, and leaving by Back ends the activity with RESULT_CANCELED and no data.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallelia.pi2odata.R;

/**
 * Asks for a count in "var" mode: started with the current count in "ActualQuan", it returns the
 * entered count in "QuantityReturned".
 */
public class QuantityActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quantity);
        EditText quantityValue = (EditText) findViewById(R.id.et_quantityValue);
        Button ok = (Button) findViewById(R.id.btn_quantityOk);
        // String.valueOf on a double always shows a decimal part, so a count of 3 appears as
        // "3.0".
        quantityValue.setText(String.valueOf(getIntent().getDoubleExtra("ActualQuan", 0)));
        ok.setOnClickListener(v -> {
            try {
                Intent result = new Intent();
                // Double.parseDouble accepts forms such as "2.5" or "1e3" and throws on empty
                // text, which the catch turns into the toast.
                result.putExtra("QuantityReturned", Double.parseDouble(quantityValue.getText().toString()));
                setResult(RESULT_OK, result);
                finish();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Please enter a quantity", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
