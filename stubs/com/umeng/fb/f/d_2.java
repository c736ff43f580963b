// Stand-in for Umeng feedback's UserInfo (com.umeng.fb.model): the contact, age group and gender sent with
// feedback.
package com.umeng.fb.f;

import java.util.Map;

public class d_2 {
    private Map<String, String> contact;
    private int ageGroup;
    private String gender;

    public Map<String, String> e() {
        return contact;
    }

    public void a(Map<String, String> contact) {
        this.contact = contact;
    }

    public void a(int ageGroup) {
        this.ageGroup = ageGroup;
    }

    public void a(String gender) {
        this.gender = gender;
    }
}
