// Stand-in for the host platform (stubs/): a date field's editor; keeps the min and max date.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public String describe() {
        String s = (minDate == null ? "" : "min=" + minDate) + (maxDate == null ? "" : " max=" + maxDate);
        return (s.trim() + " " + super.describe()).trim();
    }
}
