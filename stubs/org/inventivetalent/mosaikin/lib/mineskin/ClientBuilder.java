/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin;

import java.util.function.Supplier;

import org.inventivetalent.mosaikin.lib.mineskin.options.GenerateQueueOptions;

public final class ClientBuilder {
    private String userAgent = "MineSkinClient";
    private Supplier<JsoupRequestHandler> requestHandler = JsoupRequestHandler::new;
    private GenerateQueueOptions queueOptions = GenerateQueueOptions.createAuto();
    private String apiKey;

    ClientBuilder() {
    }

    public ClientBuilder userAgent(String userAgent) { this.userAgent = userAgent; return this; }
    public ClientBuilder requestHandler(Supplier<JsoupRequestHandler> requestHandler) { this.requestHandler = requestHandler; return this; }
    public ClientBuilder generateQueueOptions(GenerateQueueOptions options) { this.queueOptions = options; return this; }
    public ClientBuilder apiKey(String apiKey) { this.apiKey = apiKey; return this; }

    public MineSkinClient build() {
        return new MineSkinClientImpl(userAgent, requestHandler.get(), queueOptions, apiKey);
    }
}
