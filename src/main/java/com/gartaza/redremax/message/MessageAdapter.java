/*
 * Shows a list of messages as RecyclerView rows. Each row has the sender name, a state label, the
 * question text and a relative question time. The fragment owns the list and passes it in. The
 * adapter keeps that same list and writes each row checkbox state straight into its Message, so
 * checks survive scrolling and recycling. A selection-mode flag decides whether the row checkboxes
 * are visible, and getCheckedMessages later collects the checked messages for a bulk state change.
 * Row taps go to the MessageClickListener given at construction.
 */
package com.gartaza.redremax.message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartaza.redremax.R;
import com.gartaza.redremax.util.TimeAgo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {



    private MessageClickListener listener;
    private Context context;
    /**
     * The same list object the caller passed, not a copy; positions here match adapter positions.
     */
    private final List<Message> messages;

    /**
     * When true, every bound row shows its checkbox. It starts false, so rows first appear without
     * one.
     */
    private boolean selectionMode = false;
    private String tag = getClass().getSimpleName();

    public MessageAdapter(Context context, List<Message> items, MessageClickListener listener) {
        this.context = context;
        this.messages = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_messages_row, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        // Binding stores the Message at this position on the holder; the listeners below read it
        // from there when they fire.
        holder.message = messages.get(position);
        if (selectionMode){
            holder.checkBox.setVisibility(View.VISIBLE);
        }else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // Last name comes first, separated by a space. A missing part shows as "null" through
        // string concatenation.
        String name = holder.message.getSenderLastName() + " " + holder.message.getSenderName();
        String state = holder.message.getStatus();
        String question = holder.message.getQuestion();
        String relativeTime = "";
        int labelResource;
        // If TimeAgo.format throws ParseException, the stack trace is printed and the date cell
        // stays empty.
        try {
            relativeTime = TimeAgo.format(holder.message.getQuestionDate(), context);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the exact values READ and ANSWERED get the default label. Any other status shows
        // "Pendiente" on the pending background.
        switch (state){

            case "READ":
                holder.stateView.setText("Le\u00eddo");
                labelResource = R.drawable.label_default;

                break;
            case "ANSWERED":
                holder.stateView.setText("Respondido");
                labelResource = R.drawable.label_default;

                break;
            default:
                holder.stateView.setText("Pendiente");
                labelResource = R.drawable.label_pending;
                break;
        }

        holder.stateView.setBackgroundResource(labelResource);

        holder.senderNameView.setText(name);
        holder.questionView.setText(question);
        holder.questionDateView.setText(relativeTime);
        // The listener is replaced on every bind because holders are recycled. It writes to
        // holder.message, which already points at this row's message, so the setChecked call below
        // only writes the stored value back.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.message.setChecked(isChecked);
            }
        });
        holder.checkBox.setChecked(holder.message.isChecked());

        // Taps reach the listener whether or not selection mode is on.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMessageClick(holder.message);
            }
        });




    }

    // Listener de mensajes
    public interface MessageClickListener {
        void onMessageClick(Message msg);
    }

    // Vista de los mensajes en la lista
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView senderNameView;
        private TextView stateView;
        private TextView questionView;
        private TextView questionDateView;
        private CheckBox checkBox;
        private Message message;

        MessageViewHolder(View view) {
            super(view);
            itemView = view;
            senderNameView = view.findViewById(R.id.sender_name);
            stateView = view.findViewById(R.id.state);
            questionView = view.findViewById(R.id.question);
            questionDateView = view.findViewById(R.id.question_date);
            checkBox = view.findViewById(R.id.cv);
        }
    }

    /**
     * Rows read selectionMode only when bound, so notifyDataSetChanged() is called after every change.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Scans in list order and returns a new list holding the same Message objects. The list is
     * empty when nothing is checked.
     */
    public List<Message> getCheckedMessages(){
        List<Message> checkedMessages = new ArrayList<>();

        for (int i=0; i<messages.size(); i++){
            if (messages.get(i).isChecked()){
                checkedMessages.add(messages.get(i));
            }
        }

        return checkedMessages;

    }

    /**
     * notifyDataSetChanged() is called inside the loop, so it runs once per message.
     */
    public void setAllChecked(boolean checked){
        for (int i=0; i<messages.size(); i++){
            messages.get(i).setChecked(checked);
            notifyDataSetChanged();

        }
    }

}
