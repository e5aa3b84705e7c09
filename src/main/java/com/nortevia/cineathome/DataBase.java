/*
 * Holds one user record of id, name, email, pass and code. All five are set once in the
 * constructor and read through getters, with no setters.
 */
package com.nortevia.cineathome;

public class DataBase {
    private String name;
    private String email;
    private String pass;
    private String id;
    private String code;

    /**
     * Argument order is id, name, email, pass, code; all five are Strings, so swapped arguments
     * still compile.
     */
    public DataBase(String id,String name, String email, String pass,String code){
        this.id=id;
        this.name=name;
        this.pass=pass;
        this.email=email;
        this.code=code;
    }

    public String getCode(){
        return code;
    }

    public String getPass(){
        return pass;
    }

    public String getName(){
        return name;
    }

    public String getEmail(){
        return email;
    }

    public String getId(){
        return id;
    }
}
