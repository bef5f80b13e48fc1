package session;

public class RecordInfo {
	public double primaryValue;
	public double secondaryValue;
	public String firstText;
	public String secondText;
	public String thirdText;
	public String fourthText;

	/**
	 * Texts start as "" and values as 0. Only a later assignment or setter can make a text null.
	 */
	public RecordInfo() {
		this.primaryValue = 0;
		this.secondaryValue = 0;
		this.firstText = "";
		this.secondText = "";
		this.thirdText = "";
		this.fourthText = "";
	}

	public void setFourthText(String fourthText) {
		this.fourthText = fourthText;
	}

	public void setSecondText(String secondText) {
		this.secondText = secondText;
	}

	public void setThirdText(String thirdText) {
		this.thirdText = thirdText;
	}

	public void setPrimaryValue(double primaryValue) {
		this.primaryValue = primaryValue;
	}

	public void setSecondaryValue(double secondaryValue) {
		this.secondaryValue = secondaryValue;
	}

	public void setFirstText(String firstText) {
		this.firstText = firstText;
	}
}
