/*
 * A ParseException with error offset 0 that also carries a separate detail string, returned by
 * getDetail.
 */
package seltato;

import java.text.ParseException;

public class DataParseException extends ParseException{

    private String detail;


    public DataParseException(String message, String detail) {
        super(message, 0);
        this.detail  = detail;
    }


    public String getDetail() {
        return detail;
    }
}
