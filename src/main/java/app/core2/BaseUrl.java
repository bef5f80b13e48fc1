package app.core2;

import util.StringUtils;

public class BaseUrl {
	
	public String url = "";
	
	public String getUrl() {
		return this.url;
	}
	public void setUrl(String value) {
		if(!StringUtils.isEmpty(value)) {
			url = value;
			if(!url.endsWith("/"))
				url = url + "/";
		} else
			url = "";
	}
}
