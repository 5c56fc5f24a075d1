/*
 * Holds twelve string values describing a content change: action, space, actor, title and its
 * link, text, creator and updater names and links, a diff and a version comment. The fields are
 * public and can also be reached through getters and setters. Nothing is validated, copied or
 * defaulted, so null arguments stay null.
 */
package de.landevex.apps.confluence.webhookgen.listener;

public class MessageDetails {
    public String action;
    public String space;
    public String actor;
    public String title;
    public String titleLink;
    public String text;
    public String creatorName;
    public String creatorLink;
    public String updaterName;
    public String updaterLink;
    public String diff;
    public String versionComment;

    public String getDiff() {
        return diff;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleLink() {
        return titleLink;
    }

    public void setTitleLink(String titleLink) {
        this.titleLink = titleLink;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorLink() {
        return creatorLink;
    }

    public void setCreatorLink(String creatorLink) {
        this.creatorLink = creatorLink;
    }

    public String getUpdaterName() {
        return updaterName;
    }
    /**
     * The versionComment accessors sit between the updater ones but work the same way, as plain
     * reads and writes of the field.
     */
    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }


    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    public String getUpdaterLink() {
        return updaterLink;
    }

    /**
     * The parameter is named updatorLink, but it is stored in updaterLink, which getUpdaterLink
     * reads.
     */
    public void setUpdaterLink(String updatorLink) {
        this.updaterLink = updatorLink;
    }

    /**
     * Returns its argument unchanged and touches no field.
     */
    public String doTest(String text)
    {
        return text;
    }


    /**
     * Parameter order differs from field order: the seventh and eighth arguments become
     * updaterName and updaterLink, and the ninth and tenth become creatorName and creatorLink. A
     * caller that passes the creator first swaps the two people.
     */
    public MessageDetails(String action,String space,String actor,String title,String titleLink,String text,String updaterName,String updaterLink,
                          String creatorName,String creatorLink,String diff, String versionComment) {

            this.action = action;
            this.space = space;
            this.actor = actor;
            this.title = title;
            this.titleLink = titleLink;
            this.text = text;
            this.creatorName = creatorName;
            this.creatorLink = creatorLink;
            this.updaterName = updaterName;
            this.updaterLink = updaterLink;
            this.diff = diff;
            this.versionComment = versionComment;
    }
}
