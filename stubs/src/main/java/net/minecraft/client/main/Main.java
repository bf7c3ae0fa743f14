// The stand-in game: not Minecraft, nor Fabric. It plays the host's part: creates the client on
// a game directory, loads fabric.mod.json from the class path, creates its client entrypoint and
// calls onInitializeClient, then reads commands, one a line, and prints what happens: screen
// changes, chat feedback, sent chat messages and, on "frame", what was drawn (and at the end of
// "hold", what the world drew while the key was down). "window W H [SCALE]" resizes the window.
package net.minecraft.client.main;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_490;
import net.minecraft.class_746;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

public class Main {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESCAPE", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259),
            Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263), Map.entry("DOWN", 264),
            Map.entry("UP", 265), Map.entry("F1", 290), Map.entry("SPACE", 32));

    public final class_310 client;
    private final PrintStream out;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private class_437 shownScreen;
    private class_746 shownPlayer;
    private int shownChat, shownSent;
    private int mouseX, mouseY;

    public Main(Path gameDir, PrintStream out) throws Exception {
        this.out = out;
        this.client = new class_310(gameDir);
        // Only the client entrypoints named in the class path's fabric.mod.json are created and
        // run, in order; in real play Fabric Loader, not the game's main, starts mods.
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Object entry = Class.forName(e.getAsString()).getDeclaredConstructor().newInstance();
                ((ClientModInitializer) entry).onInitializeClient();
            }
            out.println("loaded " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
        }
        // Commands are registered once here with null registry access, whereas Fabric fires this
        // callback with the registry access each time the client joins a world.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        // Each run starts in a single-player world named New World, whereas Minecraft opens on its
        // title screen.
        execute("world New World");
    }

    public static void main(String[] args) throws Exception {
        // The game directory is taken from the first argument as it stands; Minecraft's main reads
        // it from a --gameDir option.
        Main game = new Main(Path.of(args.length > 0 ? args[0] : "stubs/game"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!game.execute(line)) break;
        }
        System.exit(0);
    }

    /** Runs one command line and prints what happened; false once the game quits. */
    public boolean execute(String line) {
        String[] a = line.trim().split("\\s+");
        // The game draws frames all the time: the open screen has drawn its layout before input.
        if (screen() != null && !a[0].equals("frame")) screen().method_25394(new class_332(), mouseX, mouseY, 0f);
        try {
            switch (a[0]) {
                case "" -> { }
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "press" -> press(a[1]);
                case "hold" -> {
                    class_304 key = binding(a[1]);
                    key.setPressed(true);
                    tick(Integer.parseInt(a[2]));
                    if (screen() == null) renderWorld();
                    key.setPressed(false);
                }
                case "type" -> {
                    for (char c : line.trim().substring(4).trim().toCharArray()) if (screen() != null) screen().method_25400(c, 0);
                }
                case "click" -> {
                    int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]), b = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                    mouseDown(x, y, b);
                    if (screen() != null) screen().method_25406(x, y, b);
                }
                case "drag" -> {
                    int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]), x2 = Integer.parseInt(a[3]), y2 = Integer.parseInt(a[4]);
                    mouseDown(x1, y1, 0);
                    if (screen() != null) screen().method_25403(x2, y2, 0, x2 - x1, y2 - y1);
                    if (screen() != null) screen().method_25406(x2, y2, 0);
                    mouseX = x2;
                    mouseY = y2;
                }
                case "scroll" -> {
                    mouseX = Integer.parseInt(a[1]);
                    mouseY = Integer.parseInt(a[2]);
                    if (screen() != null) screen().method_25401(mouseX, mouseY, 0, Double.parseDouble(a[3]));
                }
                case "cmd" -> dispatcher.execute(line.trim().substring(3).trim().replaceFirst("^/", ""), new FabricClientCommandSource(client));
                case "frame" -> frame();
                case "spawn" -> spawn(a);
                case "look" -> client.field_1765 = a[1].equals("none") ? null : new class_3966(entity(a[1]));
                case "hurt" -> ((PokemonEntity) entity(a[1])).hurt(Float.parseFloat(a[2]));
                case "world" -> {
                    client.joinWorld(line.trim().substring(5).trim());
                    out.println("world: " + line.trim().substring(5).trim());
                }
                case "server" -> {
                    client.joinServer(a[1]);
                    out.println("server: " + a[1]);
                }
                case "window" -> {
                    var w = client.method_22683();
                    w.setSize(Integer.parseInt(a[1]), Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
                    if (screen() != null) screen().method_25410(client, w.method_4486(), w.method_4502());
                    out.println("window " + a[1] + "x" + a[2] + " scale " + (int) w.method_4495() + ": " + w.method_4486() + "x" + w.method_4502());
                }
                case "quit" -> {
                    ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                    out.println("bye");
                    return false;
                }
                default -> out.println("unknown command: " + a[0]);
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
        report();
        return true;
    }

    private class_437 screen() { return client.field_1755; }

    private void tick(int n) {
        // A tick fires only END_CLIENT_TICK; Fabric also fires START_CLIENT_TICK, and the game's
        // own tick work runs between the two.
        for (int i = 0; i < n; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    private static int code(String key) {
        String k = key.toUpperCase();
        return KEYS.containsKey(k) ? KEYS.get(k) : k.charAt(0);
    }

    private static class_304 binding(String key) {
        int code = code(key);
        for (class_304 b : KeyBindingHelper.getBindings()) if (b.getCode() == code) return b;
        return new class_304("key.unbound", code, "key.categories.misc");
    }

    /** To the open screen; else F1 hides the HUD, E opens the inventory, other keys go to bindings. */
    private void press(String key) {
        // With no screen open, Escape goes to the key bindings instead of opening the pause menu,
        // and E opens the inventory by key code rather than through the rebindable binding.
        int code = code(key);
        if (screen() != null) screen().method_25404(code, 0, 0);
        else if (code == 290) client.field_1690.field_1842 = !client.field_1690.field_1842;
        else if (code == 'E') client.method_1507(new class_490());
        else {
            class_304 b = binding(key);
            b.setPressed(true);
            tick(1);
            b.setPressed(false);
        }
    }

    private void mouseDown(int x, int y, int button) {
        mouseX = x;
        mouseY = y;
        class_437 s = screen();
        // Only the allow check runs here; Fabric's before-click and after-click screen events are
        // not fired.
        if (s != null && ScreenMouseEvents.allowMouseClick(s).invoker().allowMouseClick(s, x, y, button)) s.method_25402(x, y, button);
    }

    private void spawn(String[] a) {
        Species sp = PokemonSpecies.getByIdentifier(class_2960.method_12829(a[1].contains(":") ? a[1] : "cobblemon:" + a[1]));
        if (sp == null) { out.println("no species " + a[1]); return; }
        boolean shiny = false, owned = false;
        class_243 player = client.field_1724.method_19538();
        class_243 pos = player.method_1031(3, 0, 0);
        for (int i = 2; i < a.length; i++) {
            if (a[i].equals("shiny")) shiny = true;
            else if (a[i].equals("owned")) owned = true;
            else {
                pos = new class_243(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
                i += 2;
            }
        }
        PokemonEntity e = new PokemonEntity(UUID.randomUUID(), pos, new Pokemon(sp, shiny), owned ? client.field_1724 : null);
        client.field_1687.addEntity(e);
        out.println("spawned " + e.method_5628() + " " + sp.getResourceIdentifier() + (shiny ? " shiny" : "") + (owned ? " owned" : ""));
    }

    private class_1297 entity(String id) {
        class_1297 e = client.field_1687.method_8469(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    /** Renders the world, the HUD and the open screen, and prints what was drawn. */
    private void frame() {
        renderWorld();
        class_332 hud = new class_332();
        // HUD callbacks run here even while F1 has hidden the HUD, whereas Minecraft skips drawing
        // its HUD then.
        HudRenderCallback.EVENT.invoker().onHudRender(hud, 0f);
        for (class_332.Drawn d : hud.drawn()) if (d.text() != null) out.println("hud " + d);
        class_437 s = screen();
        if (s == null) return;
        class_332 ctx = new class_332();
        s.method_25394(ctx, mouseX, mouseY, 0f);
        ScreenEvents.afterRender(s).invoker().afterRender(s, ctx, mouseX, mouseY, 0f);
        out.println("screen " + s.getClass().getSimpleName() + " \"" + s.method_25440().getString() + "\" " + s.field_22789 + "x" + s.field_22790);
        for (class_339 w : s.method_25396())
            out.println("widget " + w.getClass().getSimpleName() + " " + w.method_46426() + "," + w.method_46427() + " "
                    + w.method_25368() + "x" + w.method_25364() + " \"" + w.method_25369().getString() + "\"");
        for (class_332.Drawn d : ctx.drawn()) if (d.text() != null && !d.kind().equals("texture")) out.println(d);
    }

    /** Renders the world (the mod draws after its entities) and prints the boxes drawn. */
    private void renderWorld() {
        if (client.field_1687 == null || client.field_1724 == null) return;
        class_4597 consumers = new class_4597();
        class_243 eye = client.field_1724.method_19538().method_1031(0, 1.62, 0);
        // Only AFTER_ENTITIES is fired, with a fresh matrix stack and a consumer that just records
        // boxes; Fabric fires its other world render events too.
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext(new class_4587(), new class_4184(eye, 0), consumers));
        for (String box : consumers.consumer.boxes) out.println("world " + box);
    }

    /** Prints a screen change and the chat lines shown or sent since the last command. */
    private void report() {
        if (screen() != shownScreen) {
            shownScreen = screen();
            out.println("screen: " + (shownScreen == null ? "none" : shownScreen.getClass().getSimpleName()));
        }
        if (client.field_1724 == null) return;
        var chat = client.field_1724.messages();
        var sent = client.field_1724.field_3944.sent();
        if (client.field_1724 != shownPlayer) {
            shownPlayer = client.field_1724;
            shownChat = shownSent = 0;
        }
        for (; shownChat < chat.size(); shownChat++) out.println("chat: " + chat.get(shownChat).getString());
        for (; shownSent < sent.size(); shownSent++) out.println("sent: " + sent.get(shownSent));
    }
}
