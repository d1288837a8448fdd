package com.obrivex.jbv1;

/**
 * One row of a comparison report: title and subtitle shown with two values, plus the label and
 * value the row was built from (label text before "(" is the name to filter on).
 */
public class ReportRow {
    final String title;
    final String subtitle;
    final String label;
    final String value;
    final int firstValue;
    final int secondValue;

    public ReportRow(String title, String subtitle, String label, String value, int firstValue, int secondValue) {
        this.title = title;
        this.subtitle = subtitle;
        this.label = label != null ? label : "";
        this.value = value;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
