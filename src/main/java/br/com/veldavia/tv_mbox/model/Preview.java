/*
 * One preview: image url, player time, name and time in seconds.
 */
package br.com.veldavia.tv_mbox.model;

public class Preview {

    public String url;
    public long playerTime;
    public String name;
    public long time;
}
