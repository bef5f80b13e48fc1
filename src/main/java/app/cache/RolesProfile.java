package app.cache;

import app.license.RequestCode;
import util.StringUtils;
import session.ClientSession;
import session.UserValidator;

import java.util.ArrayList;
import java.util.Hashtable;

public final class RolesProfile extends AbstractFileCache {

	// Key is case sensitive security group, value is the role prefixes that group is allowed
	private Hashtable<String, String[]> roleMap;
		
	public RolesProfile(ClientSession session) {
		super("Roles.dat", RequestCode.GetRolesFileDateTime, false,	RequestCode.GetRolesFile,true, session);
	}

	@Override
	protected void resetState() {
		if(roleMap == null)
			roleMap = new Hashtable<String, String[]>();
		else
			roleMap.clear();
	}

	@Override
	protected void parseLines(String[] lines) {

		if(lines == null || lines.length == 0)
			return;
		
		this.decodeLines(lines);

		String[] split = new String[2];
		// The first line carries the data stamp, which is kept only when its key equals the date
		// token.
		if(StringUtils.splitInto(lines[0], ':', split) == 2) {
			
			if(UserValidator.DATE_TOKEN.equals(split[0]))
				setData(split[1]);
			
		}
		
		if(lines.length > 1) {
			
			// If the role strings are "*ALL" then we can use a special key
			// value of *ALL, indicating that everything is allowed and
			// that roleList is unused		
			if(lines.length == 2 && lines[1].startsWith("*ALL")) {
				roleMap.put(
						"*ALL",
						new String[]{ "*ALL" });
			} else {
				
				String[] roleParts;
				String rootRole;
				
				for(int i=1; i < lines.length; i++) {
					
					ArrayList<String> roleList = new ArrayList<String>();
					
					// Split line into key:value along colon
					split = StringUtils.split(lines[i], ':');

					// Security group name
					String node = split[0];
					
					
					for(int z=1; z < split.length; z++) {

						// Split entry along '~' to get the root role and all roles implied by it
						roleParts = StringUtils.split(split[z], '~');
						// Entries without '~' add nothing, so a root with no implied roles grants
						// no prefix.
						if(roleParts.length > 1) {
						
							// First is root
							rootRole = roleParts[0];

							// Remaining are implied roles
							for(int y = 1; y < roleParts.length; y++) {
								
								// Each pair becomes "root+implied+", e.g. "A~B~C" gives "A+B+" and
								// "A+C+"; the trailing '+' stops "A+B+" matching a node starting
								// "a+bc".
								StringBuffer sb = new StringBuffer();
								sb.append(rootRole);
								sb.append('+');
								sb.append(roleParts[y]);
								sb.append('+');
								
								if(!StringUtils.containsString(roleList, sb.toString()))
									roleList.add(sb.toString());
								
							}
						}
						
					}
					
					String[] roleStr = new String[roleList.size()];
					roleList.toArray(roleStr);
					roleMap.put(node, roleStr);					
				}
			}
		}			
	}
			
	public boolean isAllowed(String node, String[] securityGroups) {

		// If the only setting is "*ALL", everything is allowed
		if(roleMap.size() == 1 && roleMap.get("*ALL") != null)
			return true;
		
		if(roleMap.size() <= 0 || securityGroups == null)
			return false;

		boolean allowAccess = false;
		
		// Nodes match case-insensitively, but the group lookup below is case-sensitive.
		node = node.toLowerCase();
		
		// Using begins with logic
		for(int i=0; !allowAccess && i<securityGroups.length; i++) {
			
			String[] roleStr = roleMap.get(securityGroups[i]);
			// If role is null, don't do anything
			if(roleStr != null) {
				// Compare the case insensitive role strings against the case insensitive node 
				for(int j=0; j < roleStr.length; j++) {
					if(node.startsWith(roleStr[j].toLowerCase())) {
						allowAccess = true;
						break;
					}
				}
			}
		}
		return allowAccess;
	}
	
}
