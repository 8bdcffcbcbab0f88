/*
 * Runs each authentication-record operation (add, delete, load all, load one, update) as an
 * AuthDBTaskItem and reports a boolean that is true only when the task's result type is 101.
 * Single-record calls wrap the record in a new one-element list before handing it to the task.
 * Delete, load-single and update switch the task to tag lookup when the record id is -1. The one
 * shared instance is created on the first getInstance call.
 */
package com.talvetra.library.database.service;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.threadpool.taskitem.AuthDBTaskItem;
import com.talvetra.rssreader.library.model.AuthInfo;

import java.util.ArrayList;

public class AuthManager
{
    protected static AuthManager _instance = null;

    protected AuthManager()
    {
    }

    public static AuthManager getInstance()
    {
        // Created lazily on the first call, and the same object is returned afterwards.
        if (_instance == null)
        {
            _instance = new AuthManager();
        }

        return _instance;
    }

    public boolean addSingleAuthInfoAction(AuthInfo authInfo)
    {
        ArrayList<AuthInfo> authInfos = new ArrayList<AuthInfo>();
        AuthDBTaskItem task = new AuthDBTaskItem("Add Single Auth", 100, DB_AUTH_ADD_SINGLE);
        authInfos.add(authInfo);
        task.setAuthInfos(authInfos);
        // The result is read right after waitProcess returns, so the outcome check below depends
        // on the task having finished by then.
        task.waitProcess();

        if (task.getResult().getResultType() == 101)
        {
            return true;
        }

        return false;
    }

    public boolean deleteSingleAuthInfoAction(AuthInfo authInfo)
    {
        ArrayList<AuthInfo> authInfos = new ArrayList<AuthInfo>();
        AuthDBTaskItem task = new AuthDBTaskItem("Delete Single Auth", 100, DB_AUTH_DELETE_SINGLE);
        authInfos.add(authInfo);
        task.setAuthInfos(authInfos);
        // An id of -1 switches the task to matching by tag instead of by id.
        if (authInfo.getId() == -1)
            task.setByTag(true);
        task.waitProcess();

        if (task.getResult().getResultType() == 101)
        {
            return true;
        }

        return false;
    }

    /**
     * The caller's own list is given to the task, so whatever the task puts into it is visible to
     * the caller after the call.
     */
    public boolean loadAllAuthInfoAction(ArrayList<AuthInfo> authInfos)
    {
        AuthDBTaskItem task = new AuthDBTaskItem("Load All Auth", 100, DB_AUTH_LOAD_ALL);
        task.setAuthInfos(authInfos);
        task.waitProcess();

        if (task.getResult().getResultType() == 101)
        {
            return true;
        }

        return false;
    }

    public boolean loadSingleAuthInfoAction(AuthInfo authInfo)
    {
        ArrayList<AuthInfo> authInfos = new ArrayList<AuthInfo>();
        AuthDBTaskItem task = new AuthDBTaskItem("Load Single Auth", 100, DB_AUTH_LOAD_SINGLE);
        if (authInfo.getId() == -1)
            task.setByTag(true);
        authInfos.add(authInfo);
        task.setAuthInfos(authInfos);
        task.waitProcess();

        // The list started with one record, so success also needs that list to be non-empty after
        // the task has run.
        if (task.getResult().getResultType() == 101 && !authInfos.isEmpty())
        {
            return true;
        }

        return false;
    }

    public boolean updateSingleAuthInfoAction(AuthInfo authInfo)
    {
        ArrayList<AuthInfo> authInfos = new ArrayList<AuthInfo>();
        AuthDBTaskItem task = new AuthDBTaskItem("Update Single Auth", 100, DB_AUTH_UPDATE_SINGLE);
        authInfos.add(authInfo);
        task.setAuthInfos(authInfos);
        if (authInfo.getId() == -1)
            task.setByTag(true);
        task.waitProcess();

        if (task.getResult().getResultType() == 101)
        {
            return true;
        }

        return false;
    }

}
