/*
 * Wraps a StringBuffer as a TEXT DataObject. JSON ignores the buffer and carries its contents as
 * the text property through getText/setText, while equals, clone and toString all work on the
 * buffer's string.
 */
package com.belvivik.data;

import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings("serial")
@JsonIgnoreProperties("buf")
public class Text extends DataObject {
    protected StringBuffer buf = new StringBuffer();

    public Text() {
        type = DataObjectType.TEXT;
    }
    public Text(String text) {
        type = DataObjectType.TEXT;
        // StringBuffer.append(null) adds the four letters null, so a null text does not stay null.
        this.buf.append(text);
    }
    public Text(String id, String text) {
        type = DataObjectType.TEXT;
        this.id = id;
        this.buf.append(text);
    }
    /**
     * Returns the live buffer, so appending to it changes toString and equals at once.
     */
    @JsonIgnore
    public StringBuffer getBuffer() {
        return buf;
    }

    @Override
    public boolean equals(Object o) {
        boolean z = false;
        if ((o != null) && (o.getClass() == this.getClass())) {
            Text    t = (Text) o;
            String  s = t.toString();
            z = (s.equals(buf.toString()));
        }
        return z;
    }
    @Override
    public Text clone() {
        return new Text(id, buf.toString());
    }
    @Override
    public String toString() {
        return buf.toString();
    }
// SetterGetter
    public String getText() {
        return buf.toString();
    }
    public void setText(String text) {
        buf = new StringBuffer(text);
    }
}
