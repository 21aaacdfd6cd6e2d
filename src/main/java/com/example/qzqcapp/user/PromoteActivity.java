/*
 * Declares an activity with no members of its own, inheriting ActivitySupport.
 */
package com.example.qzqcapp.user;

import com.example.activity.ActivitySupport;

public class PromoteActivity extends ActivitySupport{

}
