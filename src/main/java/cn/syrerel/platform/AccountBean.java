/*
 * Plain holder for one locally stored account, filled once by the constructor. The password has no
 * getter and is reachable only inside the package.
 */
package cn.syrerel.platform;

/**
 * 本地保存的账号
 */
public class AccountBean {

	int userID;

	String userName;

	String nickName;

	// 加密后的密码
	String password;

	String avatar;

	public AccountBean(int userID, String userName, String nickName,
			String password, String avatar) {
		this.userID = userID;
		this.userName = userName;
		this.nickName = nickName;
		this.password = password;
		this.avatar = avatar;
	}

	public int getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatar() {
		return avatar;
	}
}
