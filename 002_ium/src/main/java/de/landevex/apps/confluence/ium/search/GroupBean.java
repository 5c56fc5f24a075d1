package de.landevex.apps.confluence.ium.search;

import com.atlassian.user.Group;

import java.util.List;

/** One select2 option for a group: id and text are the group name. */
public class GroupBean {
    private final String id;
    private final String text;

    public GroupBean(String name) {
        this.id = name;
        this.text = name;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public static List<GroupBean> convertToGroupBeans(List<Group> groups) {
        return groups.stream().map(g -> new GroupBean(g.getName())).toList();
    }
}
