// Stand-in for the platform's API server, on 127.0.0.1 only: answers plugin/config? with the assistant
// plugin's configuration, service/version/plugin? with the base's, and serves their zips from a folder
// (the build puts assistant.zip and base.zip in target/server). The example and the tests point
// YwSyNetConfig.mApiSite and mPluginConfigSite at it.
package com.eltabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer
{
    private final HttpServer mServer;
    private final File mDir;

    public ApiServer(File dir) throws IOException
    {
        mDir = dir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/plugin/config", config("assistant"));
        mServer.createContext("/service/version/plugin", config("base"));
        mServer.createContext("/files/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                File file = new File(mDir, new File(exchange.getRequestURI().getPath()).getName());
                answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        });
        mServer.start();
    }

    /** the address that YwSyNetConfig.mApiSite takes */
    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private HttpHandler config(final String name)
    {
        return new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                boolean present = new File(mDir, name + ".zip").isFile();
                String json = "{\"name\":\"" + name + "\",\"zip\":\"" + url() + "files/" + name + ".zip\","
                        + "\"enable\":\"" + (present ? "1" : "0") + "\",\"openLog\":\"0\"}";
                answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
