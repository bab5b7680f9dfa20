/*
 * A recording range: its start and duration as public longs.
 */
package br.com.veldavia.tv_mbox.model;

public class RecordRange {

    public long from;
    public long duration;
}
