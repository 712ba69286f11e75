/*
 * Holds four BigInteger values (p, g, q, j) and two ints (l, m) as a Jackson-mapped bean. Each
 * BigInteger has two accessor pairs. The BigInteger pair is hidden from JSON. The String pair,
 * converted through StringUtil, is bound to the one-letter property name, so JSON carries these
 * values as strings. The ints l and m are mapped directly.
 */
package com.belvivik.security;

import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

public class DHParamInfo {


    protected BigInteger p;
    protected BigInteger g;
    protected BigInteger q;
    protected BigInteger j;
    protected int l = 0;
    protected int m = 0;
   
    /**
     * Ignored so that property p is bound only to the String pair below; otherwise two getters
     * would claim the same JSON name.
     */
    @JsonIgnore
    public BigInteger getP() {
        return p;
    }
    @JsonIgnore
    public void setP(BigInteger p) {
        this.p = p;
    }
    @JsonProperty("p")
    public String getStringP() {
        return StringUtil.getString(p);
    }
    /**
     * On read, Jackson calls this with the JSON text and StringUtil turns it back into the
     * BigInteger field.
     */
    @JsonProperty("p")
    public void setStringP(String p) {
        this.p = StringUtil.getBigInteger(p);
    }
    @JsonIgnore
    public BigInteger getG() {
        return g;
    }
    @JsonIgnore
    public void setG(BigInteger g) {
        this.g = g;
    }
    @JsonProperty("g")
    public String getStringG() {
        return StringUtil.getString(g);
    }
    @JsonProperty("g")
    public void setStringG(String g) {
        this.g = StringUtil.getBigInteger(g);
    }
    @JsonIgnore
    public BigInteger getQ() {
        return q;
    }
    @JsonIgnore
    public void setQ(BigInteger q) {
        this.q = q;
    }
    @JsonProperty("q")
    public String getStringQ() {
        return StringUtil.getString(q);
    }
    @JsonProperty("q")
    public void setStringQ(String q) {
        this.q = StringUtil.getBigInteger(q);
    }
    @JsonIgnore
    public BigInteger getJ() {
        return j;
    }
    @JsonIgnore
    public void setJ(BigInteger j) {
        this.j = j;
    }
    @JsonProperty("j")
    public String getStringJ() {
        return StringUtil.getString(j);
    }
    @JsonProperty("j")
    public void setStringJ(String j) {
        this.j = StringUtil.getBigInteger(j);
    }
    /**
     * l and m default to 0 and serialize as plain JSON numbers, unlike the string-encoded
     * BigIntegers.
     */
    public int getL() {
        return l;
    }
    public void setL(int l) {
        this.l = l;
    }
    public int getM() {
        return m;
    }
    public void setM(int m) {
        this.m = m;
    }
    

    
}
