/*
 * Asks for a report message and hands it, with the portal id from the arguments, to the host
 * PropertyActivity's sendReport. onCreate sets a titleless dialog style and reads portal_id. The
 * ok button validates the text and dismisses, while cancel just dismisses.
 */
package com.gartaza.redremax.report;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gartaza.redremax.R;
import com.gartaza.redremax.property.PropertyActivity;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class ReportAllDialog extends DialogFragment {

    private String className = getClass().getSimpleName();
    private String portalId;

    public ReportAllDialog() {}

    public static ReportAllDialog newInstance() {
        return new ReportAllDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_report_all, container, false);
        final TextInputEditText messageView = view.findViewById(R.id.message);
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageView.getText().toString().trim();
                // Messages shorter than five characters after trimming are rejected with a toast
                // and the dialog stays open; abcd fails, abcde passes.
                if (message.trim().length() < 5) {
                    Toast.makeText(getContext(), "Debe escrbir un mensaje", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The host must be PropertyActivity for this cast. A JSONException is only logged,
                // and the dialog is dismissed either way.
                try {
                    ((PropertyActivity) getActivity()).sendReport(message, portalId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        portalId = getArguments().getString("portal_id");
    }
}
