/*
 * Holds two public, mutable strings with no null checks.
 */
package cn.bmob;

/*package*/ class StringPair {
    public String first;
    public String second;
    
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
