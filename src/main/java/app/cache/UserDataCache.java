/*
 * Caches the users file as encrypted text. The first line decodes into a SessionInfo profile whose
 * device type becomes the cache data, and the following lines become AuthSession users. Loading
 * and setContent both reach parseLines, which resets first so old users never pile up.
 */
package app.cache;

import app.license.RequestCode;
import java.util.ArrayList;
import session.AuthSession;
import session.ClientSession;
import session.UserValidator;

public final class UserDataCache extends AbstractFileCache {

	  private SessionInfo profile;
	  private ArrayList<AuthSession> users;
	  
	  public UserDataCache(ClientSession context) {
	    super("Users.dat", RequestCode.GetUserFileDateTime, true, RequestCode.GetUserFile, true, context);
	  }

	  @Override
	  protected void resetState() {
	    // The null checks matter because this first runs from the superclass constructor, before
	    // these fields are assigned.
	    if (profile == null)
	      profile = new SessionInfo();
	    else
	      profile.reset();
	    if (users == null) {
	      users = new ArrayList<AuthSession>();
	    } else
	      users.clear();
	  }
	  
	  @Override
	  protected void parseLines(String[] lines) {
	    this.reset();
	    if (lines != null && lines.length != 0) {
	      decodeLines(lines);
	      profile.parseEntries(lines[0]);
	      setData(profile.getDeviceType());
	      for (int i = 1; i < lines.length; i++) {
	        String line = lines[i];
	        // Lines failing the license-string check are dropped without notice.
	        if (UserValidator.isValidLicenseString(line)) {
	          AuthSession session = new AuthSession();
	          session.parse(line);
	          users.add(session);
	        }
	      }
	    }
	  }

	  public SessionInfo getProfile() {
	    return profile;
	  }
	  
	  public AuthSession findUser(String name) {
	    AuthSession result = null;
	    for (AuthSession user : users) {
	      // Login names match exactly and case-sensitively; the first match wins and no match
	      // gives null.
	      if (user.getLoginName().equals(name)) {
	        result = user;
	        break;
	      }
	    }
	    return result;
	  }
	  
	  public boolean hasProfile() {
	    return profile.getSeat() != null;
	  }
	  
}
