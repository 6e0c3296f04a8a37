/*
 * Shows a modal age-choice list and reports the pick to the listener as a purchase limit level, or
 * reports a cancellation. The tapped row index selects from levels, so ageLabels and levels must
 * keep the same length and order.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AgeVerificationDialog {
    public void show(final Activity activity, final AgeVerificationListener listener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ageLabels);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing does not fire the cancel listener, so a pick yields only
                // onLevelSelected.
                dialog.dismiss();
                // Row 0 (15 and under, 5,000 yen a month) gives HIGH, row 1 (16 to 17) gives LOW,
                // and row 2 (18 and over, no limit) gives NONE.
                UserPurchaseLimitLevel level = levels[position];
                listener.onLevelSelected(level);
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setTitle("年齢確認")
                .setMessage("年齢によって買える金額が決まっています。あなたの年齢を選んでください。")
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancelled();
                    }
                })
                .create();
        // Touches outside the dialog are ignored, so the back key is how the user reaches
        // onCancelled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static final String[] ageLabels = {
        "15歳以下 月5,000円まで",
        "16〜17歳 月10,000円まで",
        "18歳以上 制限なし"
    };

    static final UserPurchaseLimitLevel[] levels = {
        UserPurchaseLimitLevel.HIGH,
        UserPurchaseLimitLevel.LOW,
        UserPurchaseLimitLevel.NONE
    };

    AlertDialog dialog;
}
