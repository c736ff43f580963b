/*
 * Serializable data holder for a response that lists groups and tutors: a status code, a
 * description, and an info block holding a group list and a person list. It has no logic of its
 * own; every field is public and is set from outside.
 */
package cn.elrotia.gaoshou.model;

import java.io.Serializable;
import java.util.List;

/**
 * 群组及学长列表实体类
 */
public class ListResponse implements Serializable {
    public int code;
    public String desc;

    public ListInfo info;

    /**
     * ListInfo and its nested beans are inner classes, not static ones. Each instance therefore
     * holds a reference to its enclosing object, and Java serialization writes that object along
     * with it.
     */
    public class ListInfo implements Serializable {
        public List<GroupBean> groupBeanList;
        public List<PersonBean> cozePersonBeanList;

        public class GroupBean implements Serializable {
            public int collegeID;
            public String collegeName;
            public String description;
            public int groupNum;
            public String groupid;
            public String groupsname;
            public String major1;
            public String major2;
            public String major3;
            public String photo;
            public String regionName;
            public int regonID;
            public String slsId;
            public String username;
        }

        public class PersonBean implements Serializable {
            public int age;
            public int coachStudent;
            public String collegeName;
            public int comprehensive;
            public String gender;
            public String masterName;
            public String masterXuekeName;
            public String masterXuekeName1;
            public String masterXuekeName2;
            public String name;
            public int personKind;
            public String photo;
            public int slsId;
            public int totalHour;
            public int totalScore;
            public int userId;
            public String username;
        }
    }
}
