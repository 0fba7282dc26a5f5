/*
 * Carries a user's identity fields: name, area, branch id, employee number, version and mainframe
 * teller number. Each constructor fills a longer leading run of these fields in that order. Any
 * field a constructor leaves out stays null until its setter is called. The name has no public
 * setter, so other classes can only set it through a constructor.
 */
package com.icbc.ssic.base;

public class SSICUser {
    
    private String userName;
    private String userArea;
    private String branchId;
    private String employeeNo;
    private String version;
    private String mainframeTellerno;
    
    /**
     * Only the name is set, so area, branch, employee number, version and teller number start as
     * null.
     */
    public SSICUser(String userName) {
        this.userName = userName;
    }
    
    /**
     * Arguments are taken as name, area, branch; employeeNo, version and mainframeTellerno stay
     * null.
     */
    public SSICUser(String username,String userarea,String branchId) {
        this.userName = username;
        this.userArea = userarea;
        this.branchId = branchId;
    }
    
    /**
     * Adds employee number and version to the three-argument form, so only mainframeTellerno stays
     * null.
     */
    public SSICUser(String username,String userarea,String branchId,String employeeNo,String version) {
        this.userName = username;
        this.userArea = userarea;
        this.branchId = branchId;
        this.employeeNo = employeeNo;
        this.version = version;
    }

    /**
     * 构造方法
     */
    public SSICUser(String username,String userarea,String branchId,String employeeNo,String version,String mainframeTellerno) {
    	this.userName = username;
        this.userArea = userarea;
        this.branchId = branchId;
        this.employeeNo = employeeNo;
        this.version = version;
        this.mainframeTellerno = mainframeTellerno;
    }
    
    public String getUserName() {
        return userName;
    }
    
    /**
     * Private, so code outside this class cannot change a user's name after construction.
     */
    private void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getUserArea() {
        return userArea;
    }
    
    public void setUserArea(String userArea) {
        this.userArea = userArea;
    }
    
    public String getBranchId() {
        return branchId;
    }
    
    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }
    
    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
    		this.employeeNo = employeeNo;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 获取核心系统的柜员号
	 */
    public String getMainframeTellerno() {
        return mainframeTellerno;
    }
    
    /**
     * 设置核心系统的柜员号
     */
    public void setMainframeTellerno(String mainframeTellerno) {
		this.mainframeTellerno = mainframeTellerno;
	}
}
