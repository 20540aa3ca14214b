/*
 * Value holder for one saved server: a title, host and port, plus an id that stays null until the
 * four-argument constructor or setId supplies one.
 */
package me.ixratro.bedrockstation;

public class Server {
    /**
     * Boxed so that a server not yet stored can report a null id.
     */
    private Integer id;
    private String title;
    private String host;
    private int port;

    public Server(String title, String host, int port) {
        this.title = title;
        this.host = host;
        this.port = port;
    }

    public Server(int id, String title, String host, int port) {
        this(title, host, port);
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
