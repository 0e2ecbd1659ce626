/*
 * Holds one portal question and its answer, filled from one JSON object sent by the questions API,
 * plus a local checked flag used by the list's selection mode. The JSON constructor reads each key
 * only when it is present, so absent keys leave their fields null, or id at 0. The class is
 * Serializable, so a whole message can travel in an Intent extra to the detail screen. Its getters
 * feed the list row and the state-change request built in MessagesFragment.
 */
package com.gartaza.redremax.message;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    
    /**
     * Simple class name, used only in the toString output.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Question id. It stays 0 when the JSON has no question_id, and becomes -1 when question_id is
     * an empty string.
     */
    private long id;

    /**
     * Sent back as portal when a state change is applied to checked messages.
     */
    private String portalName;

    /**
     * Read by the list row: "READ" and "ANSWERED" get their own labels, and any other value shows
     * as pending.
     */
    private String status;




    private String senderName;

    private String senderLastName;

    private String senderEmail;

    private String questionDate;

    private String type;

    private String question;

    private String answer;

    private String answerDate;

    /**
     * Selection flag, set from the row checkbox and by select-all. It is never read from JSON, so
     * new messages start unchecked.
     */
    private boolean  checked;

    /**
     * Sent back as listingId when a state change is applied to checked messages.
     */
    private String listingId;

    public Message() {
    }

    /**
     * Copies each known key into its field through the setters, and ignores unknown keys. Only
     * question_id gets special handling; every other value is read with getString.
     */
    public Message(JSONObject message) throws JSONException {
        if (message.has("question_id")){
            long id;
        // A question_id that arrives as an Integer is read directly. Otherwise it is taken as
        // text: "57" gives 57, "" gives -1, and text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        if (message.get("question_id") instanceof  Integer){
            id = message.getLong("question_id");
        }else{
            id = !message.getString("question_id").isEmpty() ?  Long.valueOf(message.getString("question_id")): -1;
        }

        setId(id);
        }
        if (message.has("listing_id")){
            setListingId(message.getString("listing_id"));
        }
        if (message.has("portal_name")){
            setPortalName(message.getString("portal_name"));
        }
        if (message.has("status")){
            setStatus(message.getString("status"));
        }
        if (message.has("sender_name")){
            setSenderName(message.getString("sender_name"));
        }

        if (message.has("sender_last_name")){
            setSenderLastName(message.getString("sender_last_name"));
        }
        if (message.has("sender_email")){
            setSenderEmail(message.getString("sender_email"));
        }
        if (message.has("question_date")){
            setQuestionDate(message.getString("question_date"));
        }
        if (message.has("type")){
            setType(message.getString("type"));
        }
        if (message.has("question")){
            setQuestion(message.getString("question"));
        }
        if (message.has("answer")){
            setAnswer(message.getString("answer"));
        }
        if (message.has("answer_date")){
            setAnswerDate(message.getString("answer_date"));
        }

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getPortalName() {
        return portalName;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }


    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getQuestionDate() {
        return questionDate;
    }

    public void setQuestionDate(String questionDate) {
        this.questionDate = questionDate;
    }

    public String getQuestion() {
        return question;
    }

    public void setType(String type) {
        this.type = type;
    }


    public boolean isChecked() {
        return checked;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    


    public String getListingId() {
        return listingId;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setAnswerDate(String answerDate) {
        this.answerDate = answerDate;
    }

    public void setListingId(String listingId) {
        this.listingId = listingId;
    }

    @Override
    public String toString() {
        return "Message{" +
                "TAG='" + TAG + '\'' +
                ", id=" + id +
                ", portalName='" + portalName + '\'' +
                ", status='" + status + '\'' +
                ", senderName='" + senderName + '\'' +
                ", senderLastName='" + senderLastName + '\'' +
                ", senderEmail='" + senderEmail + '\'' +
                ", questionDate='" + questionDate + '\'' +
                ", type='" + type + '\'' +
                ", question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                ", answerDate='" + answerDate + '\'' +
                ", cheked=" + checked +
                ", listingId='" + listingId + '\'' +
                '}';
    }
}
