/*
 * A plain value object for the fourteen text fields that describe one teller. The constructor
 * fills every field in one call and the getters only read them back, so no method changes a field
 * after construction. Nothing is checked or copied, so null or empty strings passed in come back
 * unchanged.
 */
package com.icbc.ssic.base;

/**
 * <p>描述: 统一认证柜员信息</p>
 */
public class SSICUserInfo {
    
    private String username;
    private String name;
    private String gender;
    private String birthday;
    private String empcardno;
    private String department;
    private String id;
    private String idtype;
    private String alias;
    private String area;
    private String branchId;
    private String employeeNo;
    private String fullName;
    private String ad;
    
    /**
     * 构造方法
     */
    public SSICUserInfo(String username,String name,String gender,String birthday,String empcardno,String department,String id,String idtype,String alias,String area,String branchId,String employeeNo,String fullName,String ad) {
        // Arguments are bound only by position, and all fourteen are String. Passing two of them
        // in swapped order (say branchId and employeeNo) still compiles and silently stores each
        // value under the other field.
        this.username = username;
        this.name = name;
        this.gender = gender;
        this.birthday = birthday;
        this.empcardno = empcardno;
        this.department = department;
        this.id = id;
        this.idtype = idtype;
        this.alias = alias;
        this.area = area;
        this.branchId = branchId;
        this.employeeNo = employeeNo;
        this.fullName = fullName;
        this.ad = ad;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getName() {
        return name;
    }
    
    public String getGender() {
        return gender;
    }
    
    public String getBirthday() {
        return birthday;
    }
    
    public String getEmpcardno() {
        return empcardno;
    }
    
    public String getDepartment() {
        return department;
    }
    
    /**
     * The getter names for id and idtype are capitalised, so JavaBeans introspection reports these
     * properties as ID and IDType, not id and idtype. Any code that binds by property name must
     * use those spellings.
     */
    public String getID() {
        return id;
    }
    
    public String getIDType() {
        return idtype;
    }
    
    public String getAlias() {
        return alias;
    }
    
    public String getArea() {
        return area;
    }
    
    public String getBranchId() {
        return branchId;
    }
    
    public String getEmployeeNo() {
        return employeeNo;
    }
    
    public String getFullName() {
        return fullName;
    }
    
    public String getAd() {
        return ad;
    }
}
