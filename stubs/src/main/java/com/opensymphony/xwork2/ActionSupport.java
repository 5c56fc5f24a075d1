// Stand-in for the host's API: only the members the plug-ins call.
package com.opensymphony.xwork2;

public class ActionSupport implements Action {
    @Override
    public String execute() throws Exception {
        return SUCCESS;
    }
}
