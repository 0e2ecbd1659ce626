/*
 * Collects recipient and CC email addresses as chips, plus a subject and a message, then passes
 * them to the host PropertyActivity's sendLinks. Each address field rebuilds its list from its own
 * text when it loses focus, splitting on spaces. The ok button repeats that rebuild for both
 * fields before reading the chip values, sending and dismissing.
 */
package com.gartaza.redremax.report;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartaza.redremax.R;
import com.gartaza.redremax.property.PropertyActivity;
import com.hootsuite.nachos.NachoTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SendLinksDialog extends DialogFragment {

    /**
     * Rebuilt from emailView's text on focus loss and on ok, and cleared each time so entries are
     * not duplicated.
     */
    List<String> emailRecipients = new ArrayList<>();
    List<String> ccRecipients = new ArrayList<>();
    private String className = getClass().getSimpleName();

    public SendLinksDialog() {
    }

    public static SendLinksDialog newInstance() {
        return new SendLinksDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_send_links, container, false);

        final NachoTextView emailView = view.findViewById(R.id.email);
        // Runs only on focus loss; gaining focus returns at once.
        emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) return;
                // The field still holds the earlier chips, so the list is rebuilt from it.
                emailRecipients.clear();
                String raw = emailView.getText().toString();
                // Splitting on single spaces yields empty strings between repeated spaces, which
                // the check skips: a@x followed by two spaces and b@y gives a@x and b@y.
                String[] emails = raw.split(" ");
                for (String email : emails) {
                    if (!email.equals(""))
                        emailRecipients.add(email);
                }
                // Writing the list back makes the field show one chip per entry.
                emailView.setText(emailRecipients);
            }
        });

        final NachoTextView ccView = view.findViewById(R.id.email2);
        ccView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) return;
                // Same rebuild as the email field, for the CC field.
                ccRecipients.clear();
                String raw = ccView.getText().toString();
                String[] emails = raw.split(" ");
                for (String email : emails) {
                    if (!email.equals(""))
                        ccRecipients.add(email);
                }
                ccView.setText(ccRecipients);
            }
        });

        // A space ends a chip
        emailView.addChipTerminator(' ', 0);
        ccView.addChipTerminator(' ', 0);

        final TextInputEditText subjectView = view.findViewById(R.id.asunto);
        final TextInputEditText messageView = view.findViewById(R.id.message);
        view.findViewById(R.id.ok).setFocusable(true);
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are rebuilt here too, because the field being edited may not have
                // lost focus before ok was tapped.
                emailRecipients.clear();
                ccRecipients.clear();

                String raw = emailView.getText().toString();
                String[] emails = raw.split(" ");
                for (String email : emails) {
                    if (!email.equals(""))
                        emailRecipients.add(email);
                }
                emailView.setText(emailRecipients);

                raw = ccView.getText().toString();
                emails = raw.split(" ");
                for (String email : emails) {
                    if (!email.equals(""))
                        ccRecipients.add(email);
                }
                ccView.setText(ccRecipients);


                // What is sent comes from the views' chip values, not from the two lists.
                List<String> emailChipValues = emailView.getChipValues();
                List<String> ccChipValues = ccView.getChipValues();

                String subject = subjectView.getText().toString().trim();
                String message = messageView.getText().toString().trim();
                // The host must be PropertyActivity. Subject and message are trimmed but not
                // checked for emptiness, and a JSONException is only logged while the dialog still
                // closes.
                try {
                    ((PropertyActivity) getActivity()).sendLinks(emailChipValues, ccChipValues, subject, message);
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
        // Removes the dialog title and applies the Holo light dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }
}
