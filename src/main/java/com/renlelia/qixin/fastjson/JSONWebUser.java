package com.renlelia.qixin.fastjson;

/**
 * A user a web app hands to the client (openContact's "users" list, parsed by fastjson):
 * {"id": "..."}, the user name without the domain.
 */
public class JSONWebUser {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
