// Stand-in for Mojang's Brigadier CommandContext: not the real library. The source a command runs for.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) { this.source = source; }

    public S getSource() { return source; }
}
