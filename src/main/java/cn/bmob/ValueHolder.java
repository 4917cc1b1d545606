/*
 * Stores one string, replaceable through setValue; the class offers no getter.
 */
package cn.bmob;

/*package*/ class ValueHolder {
    private String value;

    public ValueHolder(String value) {
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
