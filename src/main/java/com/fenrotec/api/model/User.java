/*
 * Plain holder for an account's name, email, id, password, stream id, chat id and color, with no
 * validation of any of them.
 */
package com.fenrotec.api.model;

public class User {

    private int color;
    private String username;
    private String email;
    private String id;
    private String password;
    private String streamId;
    private String chatId;

    public User(String userId, String userName, String userEmail, String userPassword) {
        // Delegates with a null chat id and color 0.
        this(userId,userName, userEmail, userPassword, null,0);
    }

    /**
     * Name and email have private setters, so they are fixed once this constructor sets them;
     * streamId is not set here and stays null until setStreamId is called.
     */
    public User(String userId, String userName, String userEmail, String userPassword, String chatId, int color) {
        setUserName(userName);
        setEmail(userEmail);
        setPassword(userPassword);
        setId(userId);
        setChatId(chatId);
        setColor(color);
    }

    private void setEmail(String email) {
        this.email = email;
    }

    private void setUserName(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
