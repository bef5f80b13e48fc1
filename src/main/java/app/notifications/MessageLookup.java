/*
 * Finds the application entry that matches a launch request. findMatch asks loadMatching for the
 * loaded applications sorted by AppInfo.comparator. When the launch has both a customer id and an
 * app id, that list is first narrowed to those ids. findMatch then compares names.
 */
package app.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.ServiceRegistry;
import util.StringUtils;
import app.definition.AppInfo;

public class MessageLookup
{
    /**
     * If either argument is empty, this returns every entry, sorted by AppInfo.comparator.
     * Otherwise it keeps only entries whose customer id equals customerId and whose app id equals
     * appId.
     */
    private ArrayList<AppInfo> loadMatching(String customerId, String appId)
    {   
    	List<AppInfo> allFlows=ServiceRegistry.applicationLoader.getApplications();
    	// The loader's list is sorted in place before filtering, so the matching list keeps
    	// comparator order too.
    	Collections.sort(allFlows, AppInfo.comparator);
        if(!StringUtils.isEmpty(customerId)&&!StringUtils.isEmpty(appId))
        {
        	ArrayList<AppInfo> matchingFlows=new ArrayList<>();
        	for(int i=0;i< allFlows.size();i++)
            {
        		AppInfo info= allFlows.get(i);
        		if(info.getCustomerId().equals(customerId))
        		{
        			if(info.getAppId().equals(appId))
        				matchingFlows.add(info);
        		}
            }
        	return matchingFlows;
        }
        else
        	return new ArrayList<>(allFlows);
    }

	public AppInfo findMatch(AppInfo launchInfo)
    {
        AppInfo matchInfo = null;

        ArrayList<AppInfo> matchingFlows = loadMatching(launchInfo.getCustomerId(), launchInfo.getAppId());
        // The loop does not stop at the first hit, so with duplicate names the last entry in
        // comparator order wins; no match returns null.
        for(AppInfo info : matchingFlows)
        {
        	if(info.getName().equals(launchInfo.getName()))
        		matchInfo = info;
        }
        return matchInfo;
    }
}
