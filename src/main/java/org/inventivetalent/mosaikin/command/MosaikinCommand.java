/*
 * Handles the /mosaikin command and its tab completion. A first argument naming a global
 * subcommand is dispatched directly; any other first argument is looked up as a wall, and the
 * second argument picks a per-wall action. Per-wall actions edit the Wall model, persist it
 * through plugin.walls(), and push visible changes through plugin.displayManager(),
 * plugin.playback() or the bezel factory. Generation runs as confirm (local download and pack),
 * then generate (MineSkin upload) on a PACKED wall, with retry for leftover heads; each of the
 * three takes a per-wall claim from the shared GenerationOrchestrator, and a second claim on the
 * same wall is refused with an "already running" reply. Background work (remote archive peeks,
 * bezel generation, retry completion) hops back to the server thread through the Bukkit scheduler
 * before it touches walls, entities or chat, and the chip factories keep each follow-up button's
 * wording and enabled state in one place.
 */
package org.inventivetalent.mosaikin.command;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.bukkit.util.Vector;
import org.inventivetalent.mosaikin.MosaikinPlugin;
import org.inventivetalent.mosaikin.display.FaceRotations;
import org.inventivetalent.mosaikin.display.WallGeometry;
import org.inventivetalent.mosaikin.image.FrameArchiveDecoder;
import org.inventivetalent.mosaikin.image.ImageDownloader;
import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.Face;
import org.inventivetalent.mosaikin.model.FitMode;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.inventivetalent.mosaikin.security.UrlAllowlist;
import org.inventivetalent.mosaikin.skin.FaceDebugTint;
import org.inventivetalent.mosaikin.ui.ProgressReporter;
import org.inventivetalent.mosaikin.util.Numbers;
import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * {@code /mosaikin create <name>} and {@code /mosaikin <name> ...} subtree.
 */
public final class MosaikinCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked before any wall lookup in onCommand, so these words always win over a wall whose
     * lowercased name matches one of them. The list also seeds the first-argument tab candidates.
     * "help" has no case of its own in the dispatch switch and reaches the default branch, which
     * prints the same help.
     */
    private static final List<String> GLOBAL_SUBS = Arrays.asList(
            "create", "list", "identify", "apikey", "reload", "help", "debug", "config");
    /**
     * Config path of the MineSkin key. It is written by apikey and singled out elsewhere so that
     * renderConfigValue masks it, tab completion never echoes its current value, and the config
     * set form mentions the client reinitialisation when this path is changed.
     */
    private static final String APIKEY_CONFIG_PATH = "mineskin.apiKey";
    /**
     * Paths whose values are read once at plugin enable. Editing them via
     * {@code /mosaikin config} persists to {@code config.yml} but doesn't take
     * effect until a server restart.
     */
    private static final List<String> CONFIG_KEYS_NEED_RESTART = Arrays.asList(
            "cache.directory",
            "walls.directory",
            "walls.autoResumeOnStart",
            "walls.respawnOnStart",
            "walls.despawnOnShutdown",
            "metrics.enabled");
    /**
     * Drives the per-wall usage line and second-argument tab completion only. The dispatch in
     * handleWallCommand also accepts image-allow-once and image-allow-always, which are left out
     * of this list and are normally reached through the buttons sendUrlRejection builds.
     */
    private static final List<String> WALL_SUBS = Arrays.asList(
            "image", "density", "scale", "fit", "maxsize", "prettyedge", "edgecolor", "edgethickness",
            "confirm", "generate", "retry", "cancel", "reset",
            "spawn", "despawn", "destroy", "move", "rotate",
            "play", "pause", "speed", "frame",
            "clone", "info");

    private final MosaikinPlugin plugin;
    /**
     * Holds the per-wall generation claims used by this command object: confirm, generate and
     * retry call tryClaim, retry calls releaseClaim once its future completes, and cancel asks it
     * whether a live run exists for the wall.
     */
    private final GenerationOrchestrator orchestrator;

    public MosaikinCommand(MosaikinPlugin plugin) {
        this.plugin = plugin;
        // Created once in the constructor, so every wall subcommand handled by this instance
        // consults the same claim state.
        this.orchestrator = new GenerationOrchestrator(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // No arguments prints the clickable help list rather than an error or usage text.
        if (args.length == 0) return help(sender);

        // Lowercased once and used twice: to match a global subcommand and as the key for the wall
        // lookup below, so typing MyWall looks up mywall.
        String first = args[0].toLowerCase();
        if (GLOBAL_SUBS.contains(first)) {
            return switch (first) {
                case "create" -> create(sender, args);
                case "list" -> list(sender, args);
                case "identify" -> identify(sender);
                case "apikey" -> apikey(sender, args);
                case "reload" -> reload(sender);
                case "debug" -> debug(sender, args);
                case "config" -> config(sender, args);
                default -> help(sender);
            };
        }

        // First arg must be a wall name.
        Wall wall = plugin.walls().get(first);
        // An unknown name gets the error plus a List walls button; it returns true so the server
        // does not add its own usage message.
        if (wall == null) {
            Msg.err(sender, "Unknown wall: " + first + ".");
            Msg.line(sender, "  ", chipList());
            return true;
        }
        // A bare wall name prints the subcommand list and an Info button instead of defaulting to
        // any action.
        if (args.length < 2) {
            Msg.info(sender, "Usage: /mosaikin " + wall.name() + " <" + String.join("|", WALL_SUBS) + ">");
            Msg.line(sender, "  ", chipInfo(wall));
            return true;
        }
        String sub = args[1].toLowerCase();
        // Drops the wall name and subcommand so every handler indexes its own arguments from zero,
        // e.g. /mosaikin hall move 1 2 3 hands move the array [1, 2, 3].
        String[] rest = Arrays.copyOfRange(args, 2, args.length);
        return handleWallCommand(sender, wall, sub, rest);
    }

    /** Dispatch a {@code <wallname> <sub> [args...]} command; any failure is reported to the sender. */
    private boolean handleWallCommand(CommandSender sender, Wall wall, String sub, String[] rest) {
        // Catching Throwable turns any exception or error thrown by a handler into a chat error
        // plus a log warning, and still returns true so the server never prints the command usage.
        // A throwable without a message shows as "Failed: null".
        try {
            return switch (sub) {
                case "image" -> image(sender, wall, rest, false);
                case "image-allow-once" -> imageAllowOnce(sender, wall, rest);
                case "image-allow-always" -> imageAllowAlways(sender, wall, rest);
                case "density" -> density(sender, wall, rest);
                case "scale" -> scale(sender, wall, rest);
                case "fit" -> fit(sender, wall, rest);
                case "maxsize" -> maxsize(sender, wall, rest);
                case "prettyedge" -> prettyEdge(sender, wall, rest);
                case "edgecolor" -> edgeColor(sender, wall, rest);
                case "edgethickness" -> edgeThickness(sender, wall, rest);
                case "confirm" -> confirm(sender, wall);
                case "generate" -> generate(sender, wall);
                case "retry" -> retry(sender, wall);
                case "cancel" -> cancel(sender, wall);
                case "reset" -> reset(sender, wall, rest);
                case "spawn" -> spawn(sender, wall, rest);
                case "despawn" -> despawn(sender, wall);
                case "destroy" -> destroy(sender, wall, rest);
                case "move" -> move(sender, wall, rest);
                case "rotate" -> rotate(sender, wall, rest);
                case "play" -> play(sender, wall);
                case "pause" -> pause(sender, wall);
                case "speed" -> speed(sender, wall, rest);
                case "frame" -> frame(sender, wall, rest);
                case "clone" -> clone(sender, wall, rest);
                case "info" -> info(sender, wall, rest);
                // Unknown subcommands are reported but not logged; the reply still returns true.
                default -> {
                    Msg.err(sender, "Unknown subcommand: " + sub);
                    yield true;
                }
            };
        } catch (Throwable t) {
            Msg.err(sender, "Failed: " + t.getMessage());
            plugin.getLogger().warning("Command failure: " + t);
            return true;
        }
    }

    // ====================================================================
    // Global subcommands
    // ====================================================================

    private boolean help(CommandSender s) {
        // helpSuggest entries only prefill the chat box because they need arguments, while helpRun
        // entries execute immediately when clicked. The text is static and does not reflect the
        // sender's permissions.
        Msg.info(s, "Commands (click to prefill, hover for details):");
        helpSuggest(s, "/mosaikin create <name>", "/mosaikin create ", "Create a new wall.");
        helpRun(s, "/mosaikin list", "/mosaikin list", "List configured walls.");
        helpRun(s, "/mosaikin list slow", "/mosaikin list slow", "List walls sorted by heads in world (desc).");
        helpRun(s, "/mosaikin identify", "/mosaikin identify", "Identify the wall entity you're looking at.");
        helpSuggest(s, "/mosaikin apikey <key>", "/mosaikin apikey ", "Set the MineSkin API key.");
        helpRun(s, "/mosaikin reload", "/mosaikin reload", "Reload config.yml.");
        helpSuggest(s, "/mosaikin config [<path> [<value>]]", "/mosaikin config ", "View or edit a config.yml entry live.");
        helpSuggest(s, "/mosaikin <name> image <url>", "/mosaikin ", "Set the source image URL (PNG/JPEG/GIF/WebP/BMP/TIFF/frame archive).");
        helpSuggest(s, "/mosaikin <name> density <1..256>", "/mosaikin ", "Pixels per block (default 16).");
        helpSuggest(s, "/mosaikin <name> scale <factor>", "/mosaikin ", "World-scale multiplier for the wall (live update). Does not change image pixels.");
        helpSuggest(s, "/mosaikin <name> fit <crop|fit|stretch>", "/mosaikin ", "How to resize the source image.");
        helpSuggest(s, "/mosaikin <name> maxsize <cells|0>", "/mosaikin ", "Cap the longest grid axis (0 = unlimited).");
        helpSuggest(s, "/mosaikin <name> prettyedge <on|off>", "/mosaikin ", "Toggle bezel frame that covers edge-head side faces.");
        helpSuggest(s, "/mosaikin <name> edgecolor <auto|#rrggbb>", "/mosaikin ", "Bezel color: auto-sampled from the image edge, or a hex color.");
        helpSuggest(s, "/mosaikin <name> edgethickness <cells>", "/mosaikin ", "How far the bezel extends past the wall on each side.");
        helpSuggest(s, "/mosaikin <name> confirm", "/mosaikin ", "Download, process, and pack the image locally (no upload yet).");
        helpSuggest(s, "/mosaikin <name> generate", "/mosaikin ", "Submit the packed heads to MineSkin (run after confirm).");
        helpSuggest(s, "/mosaikin <name> retry", "/mosaikin ", "Resubmit only ERRORED heads.");
        helpSuggest(s, "/mosaikin <name> cancel", "/mosaikin ", "(MineSkin jobs can't be aborted mid-flight.)");
        helpSuggest(s, "/mosaikin <name> reset confirm", "/mosaikin ", "Wipe packed heads/frames back to DRAFT (settings kept).");
        helpSuggest(s, "/mosaikin <name> spawn [x y z]", "/mosaikin ", "Spawn a READY wall in the world.");
        helpSuggest(s, "/mosaikin <name> despawn", "/mosaikin ", "Remove wall entities from the world.");
        helpSuggest(s, "/mosaikin <name> destroy confirm", "/mosaikin ", "Delete local wall data (skins stay on Mojang).");
        helpSuggest(s, "/mosaikin <name> move <x y z>", "/mosaikin ", "Reposition the wall (supports ~ relative coords).");
        helpSuggest(s, "/mosaikin <name> rotate <yaw> [pitch] [roll]", "/mosaikin ", "Rotate the wall in degrees.");
        helpSuggest(s, "/mosaikin <name> play", "/mosaikin ", "Resume animation playback.");
        helpSuggest(s, "/mosaikin <name> pause", "/mosaikin ", "Pause animation playback.");
        helpSuggest(s, "/mosaikin <name> speed <factor>", "/mosaikin ", "Multiplier for animation playback speed.");
        helpSuggest(s, "/mosaikin <name> frame <n>", "/mosaikin ", "Snap to a specific frame (pauses playback).");
        helpSuggest(s, "/mosaikin <name> clone <newname>", "/mosaikin ", "Copy a wall under a new name (deep-copied; starts unspawned).");
        helpSuggest(s, "/mosaikin <name> info", "/mosaikin ", "Show the dashboard for a wall.");
        helpSuggest(s, "/mosaikin debug center [<x y z>|reset|none]", "/mosaikin debug center ", "Cube-center compensation tuning.");
        helpSuggest(s, "/mosaikin debug face [<face> [<xDeg yDeg zDeg>|reset]|reset]", "/mosaikin debug face ", "Per-face rightRotation override.");
        helpRun(s, "/mosaikin debug pngtest", "/mosaikin debug pngtest", "Write plugins/Mosaikin/debug-faces.png.");
        helpSuggest(s, "/mosaikin debug tint [off|1..8]", "/mosaikin debug tint ", "Stamp face-color marker on assembled skins.");
        return true;
    }

    /** Send a helpful line whose button prefills the command into the player's chat box. */
    private static void helpSuggest(CommandSender s, String display, String prefix, String tooltip) {
        Msg.send(s, Msg.cmdSuggest(display, prefix, tooltip));
    }

    /** Send a helpful line whose button runs the command immediately (no args needed). */
    private static void helpRun(CommandSender s, String display, String command, String tooltip) {
        Msg.send(s, Msg.cmdRun(display, command, tooltip));
    }

    /**
     * Checks run in order: permission, argument present, name pattern, duplicate name; the wall is
     * created only when all pass.
     */
    private boolean create(CommandSender s, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 2) {
            Msg.info(s, "Usage: /mosaikin create <name>");
            Msg.line(s, "  ", Msg.suggest("create <name>", NamedTextColor.AQUA,
                    "/mosaikin create ", "Create a new wall."));
            return true;
        }
        String name = args[1];
        // Whole-string match of 1 to 32 letters, digits, underscore or hyphen; "my wall" (space)
        // or a 33-character name is refused. clone applies the same pattern to new names.
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) {
            Msg.err(s, "Name must be 1-32 chars of [A-Za-z0-9_-].");
            return true;
        }
        // A duplicate is reported with an Info chip for the existing wall rather than overwriting
        // it.
        if (plugin.walls().has(name)) {
            Msg.err(s, "A wall named '" + name + "' already exists.");
            Msg.line(s, "  ", chipInfo(plugin.walls().get(name)));
            return true;
        }
        // The name shown in replies and chips comes from the returned wall, not from the typed
        // argument.
        Wall w = plugin.walls().create(name);
        Msg.ok(s, "Created wall '" + w.name() + "'.");
        // Walk new users through the next step with a prefilled command.
        Msg.line(s, "To get started, click ", chipSetImage(w, /*highlight*/ true),
                Component.text(" below and paste an image URL.", NamedTextColor.GRAY));
        // Reuses the info handler with no arguments, so its mosaikin.use check still applies; a
        // creator lacking that permission sees "No permission." after the success line.
        info(s, w, new String[0]);
        return true;
    }

    private boolean list(CommandSender s, String[] args) {
        if (!s.hasPermission("mosaikin.use")) { Msg.err(s, "No permission."); return true; }
        // Only the literal second argument "slow", in any case, switches to the sorted listing;
        // anything else lists in the order plugin.walls().all() returns.
        boolean slow = args.length >= 2 && "slow".equalsIgnoreCase(args[1]);
        // Copied into a new list so sorting never reorders the collection the repository handed
        // out.
        List<Wall> walls = new ArrayList<>(plugin.walls().all());
        // Descending by totalCells because b is compared to a: a 40x30 wall (1200 cells) lists
        // before a 10x10 wall (100 cells); equal counts keep their relative order since List.sort
        // is stable.
        if (slow) {
            // "slow" = heaviest first.
            walls.sort((a, b) -> Integer.compare(b.totalCells(), a.totalCells()));
        }
        Msg.info(s, "Walls (" + walls.size() + ")" + (slow ? ", sorted by heads in world (desc)" : "") + ":");
        for (Wall w : walls) {
            // Spawned requires both a world name and a clear despawned flag; despawn sets the flag
            // without clearing the world name, so such a wall lists as "not spawned".
            boolean spawned = w.worldName() != null && !w.despawned();
            // A wall with a zero grid side, such as one never packed or one reset to 0x0, shows a
            // dash instead of dimensions.
            String grid = w.gridCols() > 0 && w.gridRows() > 0 ? w.gridCols() + "x" + w.gridRows() : "—";
            Component animated = w.isAnimated()
                    ? Component.text(" (" + w.frameCount() + " frames)", NamedTextColor.GRAY)
                    : Component.empty();
            // Hovering the green tag reveals the world name and origin to two decimals; the grey
            // tag carries no hover text.
            Component spawnTag = spawned
                    ? Component.text("spawned", NamedTextColor.GREEN)
                        .hoverEvent(HoverEvent.showText(Component.text(
                                String.format("%s (%.2f, %.2f, %.2f)", w.worldName(),
                                        w.originX(), w.originY(), w.originZ()),
                                NamedTextColor.GRAY)))
                    : Component.text("not spawned", NamedTextColor.DARK_GRAY);
            // One line per wall: name, coloured status, grid, optional frame count, spawn tag,
            // then an Info button.
            Component line = Component.text("  ", NamedTextColor.GRAY)
                    .append(Component.text(w.name(), NamedTextColor.WHITE))
                    .append(Component.text(" — ", NamedTextColor.GRAY))
                    .append(Component.text(w.status().name(), statusColor(w.status())))
                    .append(Component.text(" — ", NamedTextColor.GRAY))
                    .append(Component.text(grid, NamedTextColor.WHITE))
                    .append(animated)
                    .append(Component.text(" — ", NamedTextColor.GRAY))
                    .append(spawnTag)
                    .append(Msg.sp())
                    .append(chipInfo(w));
            Msg.send(s, line);
        }
        return true;
    }

    private boolean identify(CommandSender s) {
        if (!s.hasPermission("mosaikin.use")) { Msg.err(s, "No permission."); return true; }
        // Only players have an eye location to cast from, so console and command blocks are
        // refused; the pattern binding supplies p for the cast.
        if (!(s instanceof Player p)) { Msg.err(s, "Only players can use /identify."); return true; }

        // Ray-cast from the player's eyes along their look direction against every spawned
        // wall's plane. The closest hit within range wins.
        Location eye = p.getEyeLocation();
        String worldName = eye.getWorld().getName();
        // Hits farther along the ray than this are ignored, and the same figure appears in the "no
        // wall" reply.
        double maxRange = 128.0;
        Vector3f eyeV = new Vector3f((float) eye.getX(), (float) eye.getY(), (float) eye.getZ());
        // Location.getDirection returns a unit vector and rotation keeps length, so the ray
        // parameter t computed below is a distance in blocks.
        Vector bd = eye.getDirection();
        Vector3f dirV = new Vector3f((float) bd.getX(), (float) bd.getY(), (float) bd.getZ());

        Wall bestWall = null;
        int bestCol = -1, bestRow = -1;
        // Starting at infinity makes the first accepted hit the best so far; later walls replace
        // it only when strictly closer, so on a tie the earlier wall in iteration order wins.
        double bestT = Double.POSITIVE_INFINITY;
        for (Wall w : plugin.walls().all()) {
            // Skips walls in another world or with no world at all; walls that are despawned but
            // still keep a world name are not filtered out here.
            if (w.worldName() == null || !w.worldName().equals(worldName)) continue;
            // Walls without a packed grid have no area that could be hit.
            if (w.gridCols() <= 0 || w.gridRows() <= 0) continue;
            var geom = new WallGeometry(w);
            // Transform eye ray into the wall's local frame (same frame WallGeometry lays cells out in).
            Quaternionf inv = new Quaternionf(geom.wallRotation()).conjugate();
            // Subtracting the origin before rotating makes the wall origin the local (0,0,0); the
            // direction on the next line is rotated without any translation.
            Vector3f localEye = inv.transform(
                    new Vector3f(eyeV).sub((float) w.originX(), (float) w.originY(), (float) w.originZ()));
            Vector3f localDir = inv.transform(new Vector3f(dirV));
            // Local plane is z=0 (cells at z ≈ 0). Skip rays parallel to the plane.
            if (Math.abs(localDir.z) < 1e-6f) continue;
            // Solves localEye.z + t*localDir.z = 0; e.g. an eye at local z=3 looking along z=-1
            // gives t=3. A negative t means the plane lies behind the player and is skipped.
            float t = -localEye.z / localDir.z;
            if (t < 0 || t > maxRange) continue;
            float hitX = localEye.x + t * localDir.x;
            float hitY = localEye.y + t * localDir.y;
            // Wall area spans gridCols × gridRows cells of cellSize.
            double cellSize = geom.cellSizeBlocks();
            // The bounds check treats the origin as the grid centre: a 4x2 grid of 1-block cells
            // spans x from -2 to 2 and y from -1 to 1.
            double halfW = w.gridCols() * cellSize / 2.0;
            double halfH = w.gridRows() * cellSize / 2.0;
            if (hitX < -halfW || hitX > halfW || hitY < -halfH || hitY > halfH) continue;
            // Map hit to grid cell: columns left-to-right, rows top-to-bottom.
            int col = (int) Math.floor((hitX / cellSize) + (w.gridCols() / 2.0));
            int row = (int) Math.floor((w.gridRows() / 2.0) - (hitY / cellSize));
            // A hit exactly on the right or bottom boundary floors to gridCols or gridRows (hitX=2
            // with 4 columns gives 4); the clamp brings it back to the last valid index.
            col = Math.clamp(col, 0, w.gridCols() - 1);
            row = Math.clamp(row, 0, w.gridRows() - 1);
            // Keeps only the nearest wall across all candidates, so a wall behind another along
            // the same ray is never reported.
            if (t < bestT) {
                bestT = t;
                bestWall = w;
                bestCol = col;
                bestRow = row;
            }
        }

        // Reached when no wall was hit or every hit was behind the player or beyond range.
        if (bestWall == null) {
            Msg.info(s, "No Mosaikin wall in your line of sight (within " + (int) maxRange + " blocks).");
            return true;
        }
        // Column and row are zero-based from the top-left, the same indices debug inspect expects.
        Msg.ok(s, "Looking at wall '" + bestWall.name() + "' — cell (" + bestCol + ", " + bestRow
                + ") ~" + String.format("%.1f", bestT) + " blocks away.");
        Msg.line(s, "  ", chipInfo(bestWall), Msg.sp(), chipDespawn(bestWall));
        return true;
    }

    /**
     * This switch expression has no default, so it compiles only while it names every WallStatus
     * constant; adding a status requires a colour here.
     */
    private static NamedTextColor statusColor(WallStatus status) {
        return switch (status) {
            case DRAFT -> NamedTextColor.YELLOW;
            case PACKED -> NamedTextColor.LIGHT_PURPLE;
            case GENERATING -> NamedTextColor.AQUA;
            case READY -> NamedTextColor.GREEN;
            case ERRORED -> NamedTextColor.RED;
        };
    }

    /**
     * Admin-only. Write, save, then reload: the save persists the key to config.yml and the reload
     * makes the running plugin pick it up, which the reply calls reinitialising the client.
     */
    private boolean apikey(CommandSender s, String[] args) {
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 2) {
            Msg.info(s, "Usage: /mosaikin apikey <key>");
            Msg.line(s, "  ", chipApikey());
            return true;
        }
        plugin.getConfig().set(APIKEY_CONFIG_PATH, args[1]);
        plugin.saveConfig();
        plugin.reloadConfigSnapshot();
        Msg.ok(s, "MineSkin API key updated and client reinitialized.");
        return true;
    }

    private boolean reload(CommandSender s) {
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }
        // Reloads the plugin's config snapshot; keys in CONFIG_KEYS_NEED_RESTART still keep their
        // start-up values.
        plugin.reloadConfigSnapshot();
        Msg.ok(s, "Config reloaded.");
        return true;
    }

    /**
     * Three forms chosen by argument count: listing (no path), query (path only) and set (path
     * plus value). Only existing keys that are neither sections nor lists can be set, and the new
     * value must parse as the type of the current one.
     */
    private boolean config(CommandSender s, String[] args) {
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }

        var fc = plugin.getConfig();

        // No args: list the full catalog so operators can browse without opening config.yml.
        if (args.length == 1) {
            // Lists leaf keys only, sorted, each rendered through renderConfigValue so the API key
            // stays masked.
            List<String> keys = configLeafKeys();
            Msg.info(s, "Config (" + keys.size() + " keys):");
            for (String key : keys) {
                Msg.info(s, "  " + key + " = " + renderConfigValue(key, fc.get(key)));
            }
            Msg.info(s, "Showed " + keys.size() + " leaf value(s). Set with /mosaikin config <path> <value>.");
            return true;
        }

        String path = args[1];
        // A section path such as "walls" is refused for both query and set; its leaves like
        // "walls.directory" are addressed directly.
        if (fc.isConfigurationSection(path)) {
            Msg.err(s, "'" + path + "' is a section, not a leaf value.");
            return true;
        }
        // null means the path is not present; both the query and the set form report that as an
        // unknown key.
        Object current = fc.get(path);

        // Query form: just the path, show the value + its type.
        if (args.length == 2) {
            if (current == null) {
                Msg.err(s, "Unknown config key: " + path);
                Msg.info(s, "  Use /mosaikin config to list available keys.");
                return true;
            }
            // The query reply adds the value's type name, which is also what the set form will
            // parse against.
            Msg.info(s, path + " = " + renderConfigValue(path, current)
                    + "  (" + typeNameOf(current) + ")");
            return true;
        }

        // Set form: require the key to already exist so we don't silently invent paths.
        if (current == null) {
            Msg.err(s, "Unknown config key: " + path + ". Refusing to create new keys via command.");
            return true;
        }
        // Lists are refused because parseConfigValue has no list syntax; the reply points to
        // editing the file and reloading.
        if (current instanceof List<?>) {
            Msg.err(s, "'" + path + "' is a list — edit config.yml manually and /mosaikin reload.");
            return true;
        }

        // Rejoin so multi-word string values survive.
        String raw = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Object parsed;
        try {
            parsed = parseConfigValue(current, raw);
        } catch (IllegalArgumentException ex) {
            Msg.err(s, "Invalid value: " + ex.getMessage());
            return true;
        }
        // Set, save, then reload so the running plugin sees the value; keys in
        // CONFIG_KEYS_NEED_RESTART change only config.yml until the next start, hence the warning
        // below.
        fc.set(path, parsed);
        plugin.saveConfig();
        plugin.reloadConfigSnapshot();
        Msg.ok(s, "Set " + path + " = " + renderConfigValue(path, parsed));
        // Message only; the reinitialisation comes from the snapshot reload just above.
        if (APIKEY_CONFIG_PATH.equals(path)) {
            Msg.info(s, "MineSkin client reinitialized.");
        }
        if (CONFIG_KEYS_NEED_RESTART.contains(path)) {
            Msg.warn(s, "This key is only consumed at server start — restart for it to take effect.");
        }
        return true;
    }

    /** Walks the live config and returns every leaf key (sections excluded). Sorted for stable display. */
    private List<String> configLeafKeys() {
        var fc = plugin.getConfig();
        List<String> keys = new ArrayList<>();
        // getKeys(true) returns nested paths too, e.g. "walls" and "walls.directory"; the section
        // check drops "walls" and keeps the leaf.
        for (String k : fc.getKeys(true)) {
            if (!fc.isConfigurationSection(k)) keys.add(k);
        }
        Collections.sort(keys);
        return keys;
    }

    /** Render a value for display. List values collapse to a count; string values show surrounding quotes so empty strings read as "". */
    private static String renderConfigValue(String path, Object val) {
        // The set form never stores null because unknown keys are refused earlier, so this shows
        // only for missing paths.
        if (val == null) return "<unset>";
        // Lists render as a count, e.g. a host list with three entries shows "[3 entries]".
        if (val instanceof List<?> list) return "[" + list.size() + " entries]";
        // apiKey is secret — show metadata instead of the raw value.
        if (APIKEY_CONFIG_PATH.equals(path)) {
            String s = val.toString();
            // Masked by length only, so a 32-character key renders as "<32 chars hidden>" inside
            // quotes; the check runs before the generic string branch.
            return s.isEmpty() ? "\"\"" : "\"<" + s.length() + " chars hidden>\"";
        }
        if (val instanceof String s) return "\"" + s + "\"";
        return val.toString();
    }

    /**
     * Names line up with the branches of parseConfigValue; Float reports as double because the
     * parser stores a Double for both. Any other type falls back to its simple class name, and the
     * set form then rejects it as unsupported.
     */
    private static String typeNameOf(Object v) {
        if (v instanceof Boolean) return "boolean";
        if (v instanceof Integer) return "int";
        if (v instanceof Long) return "long";
        if (v instanceof Double || v instanceof Float) return "double";
        if (v instanceof String) return "string";
        if (v instanceof List) return "list";
        return v.getClass().getSimpleName();
    }

    /** Parse the raw string into a value matching the existing config type. Booleans
     *  accept more synonyms than {@link Boolean#parseBoolean} so operators can type
     *  {@code on}/{@code off}/{@code yes}/{@code no} naturally. */
    private static Object parseConfigValue(Object current, String raw) {
        // The trimmed copy serves the boolean and number branches, so " 42 " still parses as 42
        // for an int key; strings keep the untrimmed text.
        String t = raw.trim();
        // The replacement type follows the stored value: a Boolean key given "off" becomes FALSE,
        // while an Integer key given "2.5" fails with "expected an integer". Locale.ROOT keeps the
        // lowercase mapping independent of the server locale.
        if (current instanceof Boolean) {
            return switch (t.toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes", "y", "1" -> Boolean.TRUE;
                case "false", "off", "no", "n", "0" -> Boolean.FALSE;
                default -> throw new IllegalArgumentException("expected a boolean (true/false/on/off), got: " + raw);
            };
        }
        if (current instanceof Integer) {
            try { return Integer.parseInt(t); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("expected an integer, got: " + raw); }
        }
        if (current instanceof Long) {
            try { return Long.parseLong(t); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("expected a long integer, got: " + raw); }
        }
        // Float and Double keys both come back as Double, so after an edit a Float key is stored
        // as a Double.
        if (current instanceof Double || current instanceof Float) {
            try { return Double.parseDouble(t); }
            catch (NumberFormatException e) { throw new IllegalArgumentException("expected a number, got: " + raw); }
        }
        if (current instanceof String) {
            return raw; // Preserve original whitespace / case.
        }
        // Reached for maps or any other value type YAML can hold; the message ends up in the
        // config handler's "Invalid value" reply.
        throw new IllegalArgumentException("unsupported value type: " + current.getClass().getSimpleName());
    }

    // ----- debug -----

    private boolean debug(CommandSender s, String[] args) {
        // Admin permission gates every debug subcommand; a missing or unknown subcommand prints
        // the full usage block.
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 2) { debugUsage(s); return true; }
        return switch (args[1].toLowerCase()) {
            case "center" -> debugCenter(s, args);
            case "face" -> debugFace(s, args);
            case "pngtest" -> debugPngtest(s);
            case "tint" -> debugTint(s, args);
            case "depth" -> debugDepth(s, args);
            case "inspect" -> debugInspect(s, args);
            default -> { debugUsage(s); yield true; }
        };
    }

    /**
     * Reference text for each debug form; the only live value it reads is the default cube-centre
     * vector shown on the reset line.
     */
    private void debugUsage(CommandSender s) {
        Msg.info(s, "Cube-center compensation:");
        Msg.info(s, "  /mosaikin debug center                       — print current value");
        Msg.info(s, "  /mosaikin debug center <x> <y> <z>           — set value, re-apply");
        Msg.info(s, "  /mosaikin debug center reset                 — restore default (" + fmt(WallGeometry.CUBE_CENTER_PRE_DEFAULT) + ")");
        Msg.info(s, "  /mosaikin debug center none                  — disable (0,0,0)");
        Msg.info(s, "Per-face Euler rotation (applied X → Y → Z):");
        Msg.info(s, "  /mosaikin debug face                         — print all current rotations");
        Msg.info(s, "  /mosaikin debug face <face>                  — print one face's rotation");
        Msg.info(s, "  /mosaikin debug face <face> <xDeg> <yDeg> <zDeg> — set, re-apply");
        Msg.info(s, "  /mosaikin debug face <face> reset            — restore one default");
        Msg.info(s, "  /mosaikin debug face reset                   — restore all defaults");
        Msg.info(s, "Debug image:");
        Msg.info(s, "  /mosaikin debug pngtest                      — write a face-colored test PNG");
        Msg.info(s, "  /mosaikin debug tint [off|1..8]              — stamp face-color marker on assembled skins");
        Msg.info(s, "Merged-region depth:");
        Msg.info(s, "  /mosaikin debug depth                        — print current merged-head depth mode");
        Msg.info(s, "  /mosaikin debug depth on                     — pin Z to uniform (thin merged heads, default)");
        Msg.info(s, "  /mosaikin debug depth off                    — let Z scale with span (merged heads stick out)");
        Msg.info(s, "Inspect one cell's refs / chunks / live transform:");
        Msg.info(s, "  /mosaikin debug inspect <wall> <col> <row>   — dump lifetime refs, root chunks, and live transformation");
    }

    private boolean debugTint(CommandSender s, String[] args) {
        // No value prints the current state from FaceDebugTint plus the colour legend, without
        // changing anything.
        if (args.length == 2) {
            Msg.info(s, "Face debug tint: "
                    + (FaceDebugTint.enabled()
                    ? FaceDebugTint.size() + "px corner marker per face"
                    : "off"));
            Msg.info(s, "  FRONT=red  BACK=green  RIGHT=blue  LEFT=yellow  TOP=magenta  BOTTOM=cyan");
            return true;
        }
        String v = args[2].toLowerCase();
        int size;
        // "off", "none", "disable" and "0" all mean size 0; anything else must be an integer from
        // 1 to 8, so "9" or "big" is rejected and the setting is left as it was.
        if ("off".equals(v) || "none".equals(v) || "disable".equals(v) || "0".equals(v)) {
            size = 0;
        } else {
            final int parsed;
            try { parsed = Integer.parseInt(v); }
            catch (NumberFormatException e) { Msg.err(s, "Usage: /mosaikin debug tint <off|1..8>"); return true; }
            if (parsed < 1 || parsed > 8) { Msg.err(s, "Tint size must be 1..8 (8 = full face)."); return true; }
            size = parsed;
        }
        // A static, plugin-wide setting applied when skins are assembled; it affects every wall,
        // not one.
        FaceDebugTint.size(size);
        if (size == 0) {
            Msg.ok(s, "Face debug tint: off.");
        } else {
            Msg.ok(s, "Face debug tint: " + size + "px corner marker per face.");
            Msg.info(s, "  FRONT=red  BACK=green  RIGHT=blue  LEFT=yellow  TOP=magenta  BOTTOM=cyan");
        }
        Msg.warn(s, "Regenerate affected walls to see the change (destroy confirm + recreate — skins are already on MineSkin).");
        return true;
    }

    private boolean debugDepth(CommandSender s, String[] args) {
        // No value reports the current flag without touching any wall.
        if (args.length == 2) {
            Msg.info(s, "Merged-head depth = "
                    + (WallGeometry.pinMergedDepth()
                            ? "pinned (thin, default)" : "unpinned (sticks out)"));
            return true;
        }
        String v = args[2].toLowerCase();
        boolean pin;
        // Four spellings each for on and off; any other word prints the usage and leaves the flag
        // unchanged.
        if ("on".equals(v) || "pin".equals(v) || "pinned".equals(v) || "thin".equals(v)) {
            pin = true;
        } else if ("off".equals(v) || "unpin".equals(v) || "unpinned".equals(v) || "thick".equals(v)) {
            pin = false;
        } else {
            Msg.err(s, "Usage: /mosaikin debug depth [on|off]");
            return true;
        }
        // WallGeometry holds this flag statically; the loop then pushes new transforms to every
        // READY wall that has a world, logging and skipping any wall whose update throws.
        WallGeometry.pinMergedDepth(pin);
        // Counts only walls whose update returned without throwing, so the reported number can be
        // below the count of READY walls.
        int touched = 0;
        for (Wall w : plugin.walls().all()) {
            if (w.status() == WallStatus.READY && w.worldName() != null) {
                try { plugin.displayManager().applyTransformUpdate(w); touched++; }
                catch (Throwable t) {
                    plugin.getLogger().warning("debug depth re-apply failed for " + w.name() + ": " + t.getMessage());
                }
            }
        }
        Msg.ok(s, "Merged-head depth = " + (pin ? "pinned" : "unpinned")
                + " (re-applied to " + touched + " spawned wall(s)).");
        return true;
    }

    private boolean debugInspect(CommandSender s, String[] args) {
        // Expects debug inspect <wall> <col> <row>, five raw arguments; unlike the main dispatch,
        // the wall name is looked up as typed, without lowercasing.
        if (args.length < 5) {
            Msg.err(s, "Usage: /mosaikin debug inspect <wall> <col> <row>");
            return true;
        }
        var wall = plugin.walls().get(args[2]);
        if (wall == null) { Msg.err(s, "No such wall: " + args[2]); return true; }
        final int col, row;
        try {
            // Indices are not range-checked; a cell outside the grid simply matches no refs, so
            // only the "No entity refs" line prints.
            col = Integer.parseInt(args[3]);
            row = Integer.parseInt(args[4]);
        } catch (NumberFormatException e) {
            Msg.err(s, "col/row must be integers.");
            return true;
        }
        Msg.info(s, "Wall '" + wall.name() + "' cell (" + col + "," + row + "):");
        // Collect every EntityRef anchored at this cell.
        List<Wall.EntityRef> refs = new ArrayList<>();
        // Iterates while holding the wall's monitor, the same lock reset, retry and cancel take
        // when they modify the wall here, and copies the matches out so the rest of the dump runs
        // without holding it.
        synchronized (wall) {
            for (var r : wall.entities()) {
                if (r.col() == col && r.row() == row) refs.add(r);
            }
        }
        if (refs.isEmpty()) {
            Msg.info(s, "  No entity refs at this cell.");
        }
        for (var r : refs) {
            // Each ref describes one entity anchored at this cell: the cells it spans, the
            // inclusive frame range it lives for, and its entity id.
            Msg.info(s, "  ref: span=" + r.spanCols() + "x" + r.spanRows()
                    + " frames=[" + r.frameStart() + ".." + r.frameEnd() + "]"
                    + " uuid=" + r.entityUuid());
            // Look up the chunk placed at this cell in the ref's first frame.
            Chunk root = null;
            // Linear scan over every chunk of every head until one sits at this cell in the ref's
            // first frame; the null check after the inner loop ends the outer loop as soon as a
            // match is found.
            for (var h : wall.headSkins()) {
                for (Chunk c : h.chunks()) {
                    if (c.col() == col && c.row() == row && c.frameIndex() == r.frameStart()) {
                        root = c;
                        break;
                    }
                }
                if (root != null) break;
            }
            if (root == null) {
                Msg.info(s, "    chunk: <none at frame " + r.frameStart() + ">");
            } else {
                // Reports the chunk's own span and face, plus the first eight characters of its
                // head's id string, or <null> for either when absent.
                Msg.info(s, "    chunk: span=" + root.spanCols() + "x" + root.spanRows()
                        + " face=" + (root.face() == null ? "<null>" : root.face().name())
                        + " head=" + (root.head() == null ? "<null>" : root.head().id().toString().substring(0, 8)));
            }
            // Inspect the spawned display entity for the ref's first frame.
            var disp = plugin.displayManager().findDisplay(wall, col, row, r.frameStart());
            if (disp == null) {
                Msg.info(s, "    display: <not spawned>");
                continue;
            }
            // Prints the scale, translation and both rotations currently on the entity, so the
            // values actually applied can be read in chat.
            var t = disp.getTransformation();
            Msg.info(s, "    display: scale=" + fmt(t.getScale()) + " translation=" + fmt(t.getTranslation()));
            Msg.info(s, "             leftRot=" + fmtQuat(t.getLeftRotation())
                    + " rightRot=" + fmtQuat(t.getRightRotation()));
            var item = disp.getItemStack();
            // Entity.isValid reports whether the entity is still alive in a loaded world, so a
            // stale handle shows valid=false.
            Msg.info(s, "             itemstack=" + (item == null ? "<null>" : item.getType().name())
                    + " valid=" + disp.isValid());
        }
        return true;
    }

    private static String fmtQuat(Quaternionf q) {
        // Three decimals per component, in x, y, z, w order.
        return String.format("(x=%.3f y=%.3f z=%.3f w=%.3f)", q.x, q.y, q.z, q.w);
    }

    private boolean debugCenter(CommandSender s, String[] args) {
        // No value prints the current compensation beside the default without re-applying
        // anything.
        if (args.length == 2) {
            Msg.info(s, "Cube-center compensation = " + fmt(WallGeometry.cubeCenterPre())
                    + "  (default " + fmt(WallGeometry.CUBE_CENTER_PRE_DEFAULT) + ")");
            return true;
        }
        Vector3f next;
        String first = args[2].toLowerCase();
        if ("reset".equals(first)) {
            // A fresh vector built from the default, so the value handed to cubeCenterPre is a
            // copy and never the constant itself.
            next = new Vector3f(WallGeometry.CUBE_CENTER_PRE_DEFAULT);
        } else if ("none".equals(first) || "off".equals(first) || "disable".equals(first)) {
            next = new Vector3f(0, 0, 0);
        } else {
            // The numeric form needs x, y and z, e.g. "debug center 0 0.5 0" sets (0, 0.5, 0); the
            // values are parsed from the raw arguments.
            if (args.length < 5) {
                Msg.err(s, "Need three numbers: /mosaikin debug center <x> <y> <z>");
                return true;
            }
            try {
                next = new Vector3f(
                        Float.parseFloat(args[2]),
                        Float.parseFloat(args[3]),
                        Float.parseFloat(args[4]));
            } catch (NumberFormatException e) {
                Msg.err(s, "Cube-center components must be numbers.");
                return true;
            }
        }
        // Static and plugin-wide: the new vector applies to every wall, and the loop re-applies
        // transforms to each READY wall that has a world, counting only those that did not throw.
        WallGeometry.cubeCenterPre(next);
        int touched = 0;
        for (Wall w : plugin.walls().all()) {
            if (w.status() == WallStatus.READY && w.worldName() != null) {
                try { plugin.displayManager().applyTransformUpdate(w); touched++; }
                catch (Throwable t) {
                    plugin.getLogger().warning("debug center re-apply failed for " + w.name() + ": " + t.getMessage());
                }
            }
        }
        Msg.ok(s, "Cube-center compensation = " + fmt(next) + " (re-applied to " + touched + " spawned wall(s)).");
        return true;
    }

    private boolean debugFace(CommandSender s, String[] args) {
        // /mosaikin debug face                  → list all
        // /mosaikin debug face reset            → reset all
        // /mosaikin debug face <face>           → list one
        // /mosaikin debug face <face> reset     → reset one
        // /mosaikin debug face <face> x y z     → set one (degrees, applied X→Y→Z)
        if (args.length == 2) {
            Msg.info(s, "Face rotations (X → Y → Z degrees):");
            for (Face f : Face.values()) {
                var cur = FaceRotations.eulerOf(f);
                var def = FaceRotations.defaultEulerOf(f);
                Msg.info(s, "  " + f.name() + " = " + fmtEuler(cur)
                        + (equal(cur, def) ? " [default]" : " [override]"));
            }
            return true;
        }
        // "reset" means reset-all only when it is the last argument; any longer form goes on to
        // the face lookup with "reset" as the face name.
        if ("reset".equalsIgnoreCase(args[2]) && args.length == 3) {
            FaceRotations.resetAll();
            reapplyFaces();
            Msg.ok(s, "Reset all face rotations to defaults.");
            return true;
        }
        Face face;
        try {
            // Face names match case-insensitively through toUpperCase; valueOf throws for anything
            // else, which turns into a reply listing the valid faces.
            face = Face.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            Msg.err(s, "Unknown face: " + args[2] + ". Valid: " + Arrays.toString(Face.values()));
            return true;
        }
        // Three arguments print one face's current and default rotation without changing anything.
        if (args.length == 3) {
            Msg.info(s, face.name() + " = " + fmtEuler(FaceRotations.eulerOf(face))
                    + " (default " + fmtEuler(FaceRotations.defaultEulerOf(face)) + ")");
            return true;
        }
        // Four arguments other than "face <face> reset" fall through to the usage error below,
        // because all three angles are required.
        if (args.length == 4 && "reset".equalsIgnoreCase(args[3])) {
            FaceRotations.reset(face);
            reapplyFaces();
            Msg.ok(s, "Reset " + face.name() + " to default.");
            return true;
        }
        if (args.length < 6) {
            Msg.err(s, "Usage: /mosaikin debug face " + face.name() + " <xDeg> <yDeg> <zDeg>");
            return true;
        }
        final float xDeg, yDeg, zDeg;
        try {
            xDeg = Float.parseFloat(args[3]);
            yDeg = Float.parseFloat(args[4]);
            zDeg = Float.parseFloat(args[5]);
        } catch (NumberFormatException e) {
            Msg.err(s, "Rotation components must be numbers (degrees).");
            return true;
        }
        // Angles are degrees, applied X then Y then Z as the usage text states; reapplyFaces then
        // pushes them to every READY wall that has a world.
        FaceRotations.set(face, xDeg, yDeg, zDeg);
        reapplyFaces();
        Msg.ok(s, "Set " + face.name() + " rotation = " + fmtEuler(FaceRotations.eulerOf(face)) + ".");
        return true;
    }

    private boolean debugPngtest(CommandSender s) {
        // The output file sits in the plugin data folder and is rewritten on each run.
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }
        Path out = plugin.getDataFolder().toPath().resolve("debug-faces.png");
        // One solid 8x8 face cell per PACK_ORDER slot, in the face's debug tint colour, so
        // whoever looks at the wall can tell which face is which.
        BufferedImage img =
                new BufferedImage(48, 8, BufferedImage.TYPE_INT_ARGB);
        // Slot i fills pixel columns i*8 to i*8+7 across the full 8-pixel height, so the 48-pixel
        // width holds six 8x8 blocks in PACK_ORDER.
        for (int i = 0; i < Face.PACK_ORDER.length; i++) {
            int argb = FaceDebugTint.colorFor(Face.PACK_ORDER[i]);
            for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) {
                img.setRGB(i * 8 + x, y, argb);
            }
        }
        try {
            // Creates the data folder if it is missing; an IOException from this or from the write
            // is reported, and the usage hints are then skipped.
            Files.createDirectories(out.getParent());
            ImageIO.write(img, "PNG", out.toFile());
        } catch (IOException e) {
            Msg.err(s, "Failed to write debug PNG: " + e.getMessage());
            return true;
        }
        Msg.ok(s, "Wrote " + out.toAbsolutePath());
        // Prints a file: URI, which the image subcommand resolves as a local path and accepts
        // without any allowlist check.
        Msg.info(s, "Use it like: /mosaikin <name> image " + out.toAbsolutePath().toUri());
        Msg.info(s, "Legend (PACK_ORDER, single 8×8 cell per face):");
        Msg.info(s, "  FRONT=red  BACK=green  RIGHT=blue  LEFT=yellow  TOP=magenta  BOTTOM=cyan");
        return true;
    }

    /**
     * Pushes only face rotations, not full transforms, to READY walls that have a world; a wall
     * that throws is logged and the loop moves on.
     */
    private void reapplyFaces() {
        for (Wall w : plugin.walls().all()) {
            if (w.status() == WallStatus.READY && w.worldName() != null) {
                try { plugin.displayManager().applyFaceRotations(w); }
                catch (Throwable t) {
                    plugin.getLogger().warning("debug face re-apply failed for " + w.name() + ": " + t.getMessage());
                }
            }
        }
    }

    private static String fmt(Vector3f v) {
        // Four decimals per component, e.g. (0.0000, 0.5000, 0.0000).
        return String.format("(%.4f, %.4f, %.4f)", v.x, v.y, v.z);
    }

    private static String fmtEuler(FaceRotations.Euler e) {
        // Renders each axis through trim so whole angles print without decimals.
        return "X=" + trim(e.xDeg) + "° Y=" + trim(e.yDeg) + "° Z=" + trim(e.zDeg) + "°";
    }

    private static String trim(float deg) {
        // Whole degrees print without decimals and others with two: 90.0 becomes "90", 12.5
        // becomes "12.50".
        if (deg == (int) deg) return Integer.toString((int) deg);
        return String.format("%.2f", deg);
    }

    private static boolean equal(FaceRotations.Euler a, FaceRotations.Euler b) {
        // Per-axis tolerance of 1e-4 degrees, so an override of 90 still reads as [default] when
        // the default is 90.00004.
        final float eps = 1e-4f;
        return Math.abs(a.xDeg - b.xDeg) < eps
                && Math.abs(a.yDeg - b.yDeg) < eps
                && Math.abs(a.zDeg - b.zDeg) < eps;
    }

    // ====================================================================
    // Wall subcommands
    // ====================================================================

    private boolean image(CommandSender s, Wall wall, String[] args, boolean allowOnce) {
        // Stores a new source from a remote URL or local file, drops the wall back to DRAFT and
        // forgets earlier archive hints. allowOnce skips the remote allowlist check, and the wall
        // records that only when the source is remote.
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " image <url>");
            Msg.line(s, "  ", chipSetImage(wall, /*highlight*/ true));
            return true;
        }
        // Re-join args so argument + any whitespace survives (unlikely in a URL but harmless).
        String raw = String.join(" ", args).trim();

        // null means the input is a remote URL; otherwise the returned path is checked for
        // existence, regular-file type and readability in that order.
        Path local = toLocalPath(raw);
        String storedUrl;
        if (local != null) {
            // Local file path. No allowlist check; permission (mosaikin.create) gates who can set it.
            local = local.toAbsolutePath().normalize();
            if (!Files.exists(local)) { Msg.err(s, "File not found: " + local);                     return true; }
            if (!Files.isRegularFile(local)) { Msg.err(s, "Not a regular file: " + local);          return true; }
            if (!Files.isReadable(local)) { Msg.err(s, "File is not readable: " + local);           return true; }
            storedUrl = local.toUri().toString();
        } else {
            storedUrl = raw;
            // HTTP/HTTPS/FTP URL path — run the allowlist check unless this is an allow-once.
            if (!allowOnce) {
                UrlAllowlist allow = new UrlAllowlist(plugin.cfg().urlAllowlistEnabled(),
                        plugin.cfg().urlAllowlistHosts());
                // reject returns null for an accepted URL and a human-readable reason otherwise.
                String reason = allow.reject(storedUrl);
                if (reason != null) {
                    sendUrlRejection(s, wall, storedUrl, reason);
                    return true;
                }
            }
        }

        // Status becomes DRAFT whatever it was before; existing heads and spawned entities are not
        // touched by this method.
        wall.sourceUrl(storedUrl);
        // True only for a remote URL accepted through allow-once; local files and normally checked
        // remote URLs store false.
        wall.sourceAllowlistOverride(local == null && allowOnce);
        wall.status(WallStatus.DRAFT);
        // Invalidate previously-inferred hints whenever the URL changes.
        wall.hintsAppliedFrom(null);
        // Synchronously peek local archives for their parameters and apply them as hints.
        // Done before the save so the persisted wall already has the inferred settings.
        boolean importedHints = false;
        if (local != null) {
            // Reads the local file on the calling thread; if it does not peek as an archive, the
            // settings stay as they were and importedHints stays false.
            importedHints = peekAndApplyArchiveHints(wall, local);
        }
        plugin.walls().saveAsync(wall);
        Msg.ok(s, "Source set.");
        // Announced only when hints came from a local archive; remote hints are announced later by
        // the async path.
        if (importedHints) announceImportedHints(s, wall);
        Msg.line(s, "Review the settings below, then click ", chipConfirm(wall),
                Component.text(" to start generation.", NamedTextColor.GRAY));
        // Shows the dashboard so the new source and any imported settings are visible before
        // confirming.
        info(s, wall, new String[0]);

        // For remote archive URLs, kick off a background peek to apply hints without blocking
        // the command. The follow-up message fires whenever the download completes.
        if (local == null && !importedHints) {
            peekAndApplyRemoteArchiveHintsAsync(s, wall, storedUrl);
        }
        return true;
    }

    /**
     * Reads the values now on the wall, which are the archive's hints where it supplied them and
     * the previous settings where a hint was null.
     */
    private void announceImportedHints(CommandSender s, Wall wall) {
        Msg.info(s, "Imported archive hints: density " + wall.density()
                + " px/block, speed " + String.format("%.2f", wall.playbackSpeed()) + "x, fit "
                + wall.fitMode().name().toLowerCase(Locale.ROOT)
                + ". Adjust before confirm if you want different values.");
    }

    /**
     * Override buttons appear only when the config allows overrides and the sender is a player;
     * otherwise, or when the player has neither permission, the reply falls back to the
     * ask-an-admin line.
     */
    private void sendUrlRejection(CommandSender s, Wall wall, String url, String reason) {
        Msg.err(s, "URL not on allowlist: " + reason);
        // The host is shown only when it parses, and it also names the host in the Allow always
        // tooltip.
        String host = UrlAllowlist.hostOf(url);
        if (host != null) Msg.info(s, "Host: " + host);
        if (!plugin.cfg().urlAllowlistAllowOverride() || !(s instanceof Player)) {
            Msg.info(s, "Ask an admin to add the host to security.urlAllowlist.hosts in config.yml.");
            return;
        }
        // Build an action row of the override buttons this sender is allowed to use.
        Component onceBtn = null, alwaysBtn = null;
        if (s.hasPermission("mosaikin.create")) {
            // Each button runs the image-allow-once or image-allow-always subcommand with the same
            // URL, and those handlers re-check the override switch and permission when clicked.
            onceBtn = Msg.button("Allow once", NamedTextColor.YELLOW,
                    "/mosaikin " + wall.name() + " image-allow-once " + url,
                    "Accept this URL for this wall only.");
        }
        if (s.hasPermission("mosaikin.admin")) {
            alwaysBtn = Msg.button("Allow always", NamedTextColor.RED,
                    "/mosaikin " + wall.name() + " image-allow-always " + url,
                    "Add " + (host != null ? host : "host") + " to config.yml allowlist permanently.");
        }
        if (onceBtn == null && alwaysBtn == null) {
            Msg.info(s, "Ask an admin to add the host to security.urlAllowlist.hosts in config.yml.");
            return;
        }
        // Builds "  [Allow once] [Allow always]", inserting the spacer only when both buttons
        // exist.
        Component line = Component.text("  ", NamedTextColor.GRAY);
        if (onceBtn != null) line = line.append(onceBtn);
        if (onceBtn != null && alwaysBtn != null) line = line.append(Msg.sp());
        if (alwaysBtn != null) line = line.append(alwaysBtn);
        Msg.send(s, line);
        // Frame-archive ZIPs are checked against a separate allowlist.
        Msg.info(s, "Note: frame-archive ZIPs use a separate allowlist (security.zipAllowlist.hosts) — "
                + "the buttons above won't authorise ZIP downloads.");
    }

    /**
     * The checks repeat here because handleWallCommand dispatches this subcommand for any sender
     * who types it, not only for button clicks.
     */
    private boolean imageAllowOnce(CommandSender s, Wall wall, String[] args) {
        if (!plugin.cfg().urlAllowlistAllowOverride()) { Msg.err(s, "Override disabled by server config."); return true; }
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) { Msg.err(s, "Usage: /mosaikin " + wall.name() + " image-allow-once <url>"); return true; }
        return image(s, wall, args, true);
    }

    /**
     * Adds the URL's host to security.urlAllowlist.hosts, saves and reloads the config, then runs
     * the normal image path with the allowlist check active.
     */
    private boolean imageAllowAlways(CommandSender s, Wall wall, String[] args) {
        if (!plugin.cfg().urlAllowlistAllowOverride()) { Msg.err(s, "Override disabled by server config."); return true; }
        if (!s.hasPermission("mosaikin.admin")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) { Msg.err(s, "Usage: /mosaikin " + wall.name() + " image-allow-always <url>"); return true; }
        String host = UrlAllowlist.hostOf(String.join(" ", args).trim());
        if (host == null) { Msg.err(s, "Could not parse host from URL."); return true; }
        // Copied into a new list because the whole list is then written back through set.
        List<String> current = new ArrayList<>(plugin.getConfig().getStringList("security.urlAllowlist.hosts"));
        // Duplicate check ignores case, so example.com and EXAMPLE.com count as one host.
        if (current.stream().anyMatch(h -> h.equalsIgnoreCase(host))) {
            Msg.info(s, "Host already on allowlist: " + host);
        } else {
            current.add(host);
            plugin.getConfig().set("security.urlAllowlist.hosts", current);
            plugin.saveConfig();
            plugin.reloadConfigSnapshot();
            Msg.ok(s, "Added " + host + " to config.yml allowlist.");
        }
        // Runs whether or not the host was already listed; the reload above has finished by then,
        // and image builds its allowlist from plugin.cfg().
        return image(s, wall, args, false);
    }

    /**
     * Extract a local file path from whatever the user typed. Accepts bare paths
     * (absolute or relative-to-cwd) and {@code file://} URIs across OS flavors.
     * Returns null for anything that should be treated as a remote URL instead.
     */
    private static Path toLocalPath(String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://") || lower.startsWith("ftps://")) {
            return null;
        }
        if (lower.startsWith("file://")) {
            try {
                return Paths.get(URI.create(input));
            } catch (RuntimeException e) {
                // Fall through: URI.create rejects some unquoted characters, but a best-effort
                // Paths.get on the stripped remainder still works on Windows/Unix.
                String stripped = input.substring("file://".length());
                // Windows file URIs are written file:///C:/... — one extra slash to skip.
                if (stripped.length() >= 3 && stripped.charAt(0) == '/' && stripped.charAt(2) == ':') {
                    // e.g. /C:/img/a.png becomes C:/img/a.png; a Unix path such as /home/u/a.png
                    // is left alone because its third character is not a colon.
                    stripped = stripped.substring(1);
                }
                // If even the stripped path cannot be built, null sends the input down the
                // remote-URL branch.
                try { return Paths.get(stripped); } catch (RuntimeException ignored) { return null; }
            }
        }
        // Bare path — Paths.get is tolerant of both absolute and relative forms. Any string goes;
        // the caller's Files.exists check enforces that it's real.
        try { return Paths.get(input); } catch (RuntimeException e) { return null; }
    }

    /**
     * Reads only the archive parameters through FrameArchiveDecoder.peekParams, with the stream
     * closed by try-with-resources. Returns true only when hints were applied; any IOException
     * leaves the wall unchanged.
     */
    private boolean peekAndApplyArchiveHints(Wall wall, Path file) {
        FrameArchiveDecoder.Params p;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            p = FrameArchiveDecoder.peekParams(in);
        } catch (IOException e) {
            return false;
        }
        applyHints(wall, p);
        return true;
    }

    /**
     * Marks the source as a frame archive and overwrites only the parameters the archive supplies;
     * null ones keep the wall's current values. hintsAppliedFrom is recorded last, which is what
     * the async path checks to avoid applying the same URL's hints twice.
     */
    private void applyHints(Wall wall, FrameArchiveDecoder.Params p) {
        wall.sourceType(Wall.SourceType.FRAME_ARCHIVE);
        if (p.density() != null) wall.density(p.density());
        if (p.playbackSpeed() != null) wall.playbackSpeed(p.playbackSpeed());
        if (p.fitMode() != null) wall.fitMode(p.fitMode());
        wall.hintsAppliedFrom(wall.sourceUrl());
    }

    private void peekAndApplyRemoteArchiveHintsAsync(CommandSender s, Wall wall, String url) {
        // Only try for archive URLs we'd allow through the zip allowlist.
        UrlAllowlist zipAllow = new UrlAllowlist(true, plugin.cfg().zipAllowlistHosts());
        if (zipAllow.reject(url) != null) return;
        // Size cap and user agent are read on the calling thread before the task is scheduled.
        long maxBytes = plugin.cfg().maxSourceBytes();
        String userAgent = "Mosaikin/" + plugin.getPluginMeta().getVersion();
        // The download runs off the server thread; its result is applied in a follow-up task on
        // the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            FrameArchiveDecoder.Params p;
            try {
                p = ImageDownloader.peekRemoteArchive(url, maxBytes, userAgent);
            } catch (IOException e) {
                return; // silent — the real confirm flow will surface the same error.
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Only apply if the URL is still current and its hints haven't been applied yet.
                if (!url.equals(wall.sourceUrl())) return;
                if (url.equals(wall.hintsAppliedFrom())) return;
                // Applied and saved even if the sender has logged out; only the chat notice is
                // skipped then, and a non-player sender such as the console always gets it.
                applyHints(wall, p);
                plugin.walls().saveAsync(wall);
                if (s instanceof Player player && !player.isOnline()) return;
                announceImportedHints(s, wall);
            });
        });
    }

    /**
     * Accepts 1 to 256 inclusive, so 0 and 300 are rejected. The Next line points at Reset when
     * heads already exist and at Confirm otherwise.
     */
    private boolean density(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " density <1..256>");
            Msg.line(s, "  ", chipSetDensity(wall));
            return true;
        }
        final int density;
        try { density = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) { Msg.err(s, "Density must be an integer."); return true; }
        if (density < 1 || density > 256) { Msg.err(s, "Density must be an integer between 1 and 256."); return true; }
        // Stored immediately; packed heads are not rebuilt here.
        wall.density(density);
        plugin.walls().saveAsync(wall);
        Msg.ok(s, "Density set to " + density + " px/block.");
        if (!wall.headSkins().isEmpty()) {
            Msg.line(s, "Next: ", chipReset(wall), Msg.sp(), chipInfo(wall));
        } else {
            Msg.line(s, "Next: ", chipConfirm(wall), Msg.sp(), chipInfo(wall));
        }
        return true;
    }

    /**
     * The accepted range is above 0 and up to 64: 0 and negatives are refused, 64 is allowed. Only
     * the world transform changes; image pixels and heads stay as they are.
     */
    private boolean scale(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.spawn")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " scale <factor>");
            Msg.line(s, "  ", chipSetScale(wall));
            return true;
        }
        final double sc;
        try { sc = Double.parseDouble(args[0]); }
        catch (NumberFormatException e) { Msg.err(s, "Scale must be a number."); return true; }
        if (sc <= 0 || sc > 64) { Msg.err(s, "Scale must be between 0 and 64."); return true; }
        wall.scale(sc);
        // Spawned entities are updated before the save.
        plugin.displayManager().applyTransformUpdate(wall);
        plugin.walls().save(wall);
        Msg.ok(s, "Scale set to " + sc + ".");
        return true;
    }

    /**
     * The argument is uppercased for FitMode.valueOf, so any case works; an unknown name throws
     * IllegalArgumentException, which becomes the error reply and leaves the mode unchanged.
     */
    private boolean fit(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " fit <crop|fit|stretch>");
            Msg.line(s, "  ", chipFit(wall, FitMode.CROP), Msg.sp(),
                    chipFit(wall, FitMode.FIT), Msg.sp(),
                    chipFit(wall, FitMode.STRETCH));
            return true;
        }
        try { wall.fitMode(FitMode.valueOf(args[0].toUpperCase())); }
        catch (IllegalArgumentException e) { Msg.err(s, "Fit mode must be one of: crop, fit, stretch."); return true; }
        plugin.walls().save(wall);
        Msg.ok(s, "Fit mode set to " + wall.fitMode() + ".");
        // Reset is suggested only when packed heads exist, since the new mode affects packing.
        if (!wall.headSkins().isEmpty()) {
            Msg.line(s, "Next: ", chipReset(wall), Msg.sp(), chipInfo(wall));
        }
        return true;
    }

    private boolean maxsize(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            // Without arguments it shows the effective cap: the per-wall value when positive, else
            // the config default, at 8 pixels per cell, e.g. 64 cells is 512 px.
            int eff = wall.maxAxisCells() > 0 ? wall.maxAxisCells() : plugin.cfg().defaultMaxAxisCells();
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " maxsize <cells> (0 = unlimited; current effective cap = "
                    + eff + " cells / " + eff * 8 + " px)");
            Msg.line(s, "  ", chipSetMaxsize(wall));
            return true;
        }
        final int n;
        try { n = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) { Msg.err(s, "Cells must be an integer."); return true; }
        // 0 clears the per-wall cap and falls back to the config default; 1 to 1024 set it. e.g.
        // 64 reports 512 px and estimateHeads(64) = (4096+5)/6 = 683 heads.
        if (n < 0 || n > 1024) { Msg.err(s, "maxsize must be between 0 (unlimited) and 1024 cells."); return true; }
        wall.maxAxisCells(n);
        plugin.walls().save(wall);
        if (n == 0) {
            Msg.ok(s, "maxsize cleared. Falling back to config default ("
                    + plugin.cfg().defaultMaxAxisCells() + " cells).");
        } else {
            Msg.ok(s, "maxsize set to " + n + " cells (longer axis capped at " + (n * 8) + " px). "
                    + estimateHeads(n) + " heads max for a square image.");
        }
        if (!wall.headSkins().isEmpty()) {
            Msg.line(s, "Next: ", chipReset(wall), Msg.sp(), chipInfo(wall));
        }
        return true;
    }

    /** {@code /prettyedge on|off} — toggle the bezel entity that covers edge-head side faces. */
    private boolean prettyEdge(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " prettyedge <on|off>");
            Msg.line(s, "  ", chipPrettyEdge(wall, true), Msg.sp(), chipPrettyEdge(wall, false));
            return true;
        }
        // Accepts on/true/1 and off/false/0; other input prints the error inside the switch and
        // yields null, which ends the command with nothing changed.
        Boolean enable = switch (args[0].toLowerCase()) {
            case "on", "true", "1" -> true;
            case "off", "false", "0" -> false;
            default -> { Msg.err(s, "Expected: on or off."); yield null; }
        };
        if (enable == null) return true;
        wall.prettyEdgeEnabled(enable);
        plugin.walls().save(wall);
        if (enable) {
            Msg.ok(s, "Pretty-edge bezel enabled for '" + wall.name() + "'.");
            // Generate bezel skin + spawn if wall is READY.
            if (wall.status() == WallStatus.READY) {
                Path cacheRoot = plugin.getDataFolder().toPath()
                        .resolve(plugin.cfg().cacheDirectory());
                // ensureBezel returns a future; thenRun fires only if it completes normally, and
                // even then the entity is spawned only when the bezel head reached COMPLETED.
                // Spawning and saving are scheduled with runTask so they run on the main server
                // thread.
                plugin.bezelFactory().ensureBezel(wall, cacheRoot)
                        .thenRun(() -> {
                            var bh = wall.prettyEdgeHeadSkin();
                            if (bh != null && bh.state() == SkinState.COMPLETED) {
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    plugin.displayManager().spawnBezel(wall);
                                    plugin.walls().save(wall);
                                });
                            }
                        });
                Msg.line(s, "Generating bezel skin via MineSkin — will appear shortly.");
            } else {
                // For a wall that is not READY only the enabled flag is stored at this point.
                Msg.line(s, "Bezel will spawn when the wall is READY and spawned.");
            }
        } else {
            // Disabling removes the bezel entity but keeps the bezel head skin on the wall.
            plugin.displayManager().despawnBezel(wall);
            // If not custom-colored, clear color so next enable re-samples automatically.
            if ("auto".equals(wall.prettyEdgeColorMode()) || wall.prettyEdgeColorMode() == null) {
                wall.prettyEdgeColorArgb(0);
            }
            plugin.walls().save(wall);
            Msg.ok(s, "Pretty-edge bezel disabled for '" + wall.name() + "'.");
        }
        return true;
    }

    /** {@code /edgecolor auto|#rrggbb} — choose bezel body color. */
    private boolean edgeColor(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            // Shows "auto" or the stored colour as #rrggbb; the mask drops the alpha byte, so
            // 0xFFFF8000 prints as #ff8000.
            String cur = wall.prettyEdgeColorMode() == null || "auto".equals(wall.prettyEdgeColorMode())
                    ? "auto"
                    : String.format("#%06x", wall.prettyEdgeColorArgb() & 0xFFFFFF);
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " edgecolor <auto|#rrggbb>  (current: " + cur + ")");
            return true;
        }
        // Lowercased first, so "#FF8000" passes the lowercase-only hex pattern below.
        String arg = args[0].trim().toLowerCase();
        if ("auto".equals(arg)) {
            wall.prettyEdgeColorMode("auto");
            wall.prettyEdgeColorArgb(0); // cleared — will be sampled at next generation
            plugin.walls().save(wall);
            Msg.ok(s, "Edge color set to auto (will sample image edge on next generation).");
        } else if (arg.matches("#[0-9a-f]{6}")) {
            int rgb = Integer.parseInt(arg.substring(1), 16);
            wall.prettyEdgeColorMode("custom");
            // Forces full alpha: "#ff8000" parses to 0xFF8000 and is stored as 0xFFFF8000.
            wall.prettyEdgeColorArgb(0xFF000000 | rgb);
            plugin.walls().save(wall);
            Msg.ok(s, "Edge color set to " + arg + ".");
        } else {
            Msg.err(s, "Color must be 'auto' or a 6-digit hex value like #ff0000.");
            return true;
        }
        // If bezel is enabled and wall is READY, regenerate the bezel skin with the new color.
        if (wall.prettyEdgeEnabled() && wall.status() == WallStatus.READY) {
            wall.prettyEdgeHeadSkin(null); // force fresh generation
            Path cacheRoot = plugin.getDataFolder().toPath()
                    .resolve(plugin.cfg().cacheDirectory());
            // Despawn old bezel entity so we don't orphan the stale displays.
            plugin.displayManager().despawnBezel(wall);
            // Same completion handling as prettyedge on: the bezel spawns only after normal
            // completion with a COMPLETED head, on the main thread.
            plugin.bezelFactory().ensureBezel(wall, cacheRoot)
                    .thenRun(() -> {
                        var bh = wall.prettyEdgeHeadSkin();
                        if (bh != null && bh.state() == SkinState.COMPLETED) {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                plugin.displayManager().spawnBezel(wall);
                                plugin.walls().save(wall);
                            });
                        }
                    });
            Msg.line(s, "Regenerating bezel skin — will update shortly.");
        }
        return true;
    }

    /** {@code /edgethickness <cells>} — set per-wall bezel thickness (0..8 cells). */
    private boolean edgeThickness(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            // Shows the thickness Wall reports as effective when given the config default.
            double eff = wall.effectivePrettyEdgeThickness(plugin.cfg().prettyEdgeThickness());
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " edgethickness <cells>  (current effective: "
                    + eff + " cells)");
            return true;
        }
        double v;
        try { v = Double.parseDouble(args[0]); }
        catch (NumberFormatException e) { Msg.err(s, "Thickness must be a number."); return true; }
        // 0 to 8 inclusive, and fractions are allowed, e.g. 0.25 or 1.5 as tab completion
        // suggests.
        if (v < 0 || v > 8) { Msg.err(s, "Thickness must be between 0 and 8 cells."); return true; }
        wall.prettyEdgeThickness(v);
        plugin.walls().save(wall);
        Msg.ok(s, "Edge thickness set to " + v + " cell(s).");
        // Transforms are refreshed only when the bezel is enabled and its entity exists.
        if (wall.prettyEdgeEnabled() && wall.prettyEdgeEntity() != null) {
            plugin.displayManager().applyTransformUpdate(wall);
        }
        return true;
    }

    /** Rough head count for a square grid — e.g. 48×48 = 2304 cells ≈ 384 heads. */
    private static int estimateHeads(int axisCells) {
        // e.g. 10 cells per axis gives 100 cells and (100+5)/6 = 17 heads.
        long cells = (long) axisCells * axisCells;
        return (int) ((cells + 5L) / 6L); // six face cells per head, rounded up
    }

    /**
     * Without "confirm" it only warns and offers a prefilled Reset chip. With it, a GENERATING
     * wall is refused; otherwise playback stops and entities despawn before the data is cleared.
     */
    private boolean reset(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }

        if (args.length >= 1 && "confirm".equalsIgnoreCase(args[0])) {
            if (wall.status() == WallStatus.GENERATING) {
                Msg.err(s, "Wall '" + wall.name() + "' is generating — /cancel first.");
                return true;
            }
            // Playback and entities are removed first, while the wall still holds the frames and
            // heads they were built from.
            plugin.playback().stop(wall);
            plugin.displayManager().despawn(wall);
            // Cleared while holding the wall's monitor, the lock debug inspect, retry and cancel
            // also take in this class. Settings such as URL, density, fit and scale are not
            // touched.
            synchronized (wall) {
                wall.frames().clear();
                wall.headSkins().clear();
                wall.processedSize(0, 0);
                wall.grid(0, 0);
                wall.preDedupHeadCount(0);
                wall.status(WallStatus.DRAFT);
                // Drop the bezel head and entity along with the cleared heads.
                wall.prettyEdgeHeadSkin(null);
                wall.prettyEdgeEntity(null);
                // Preserve user-set colors; clear only the auto-sampled value.
                if (!"custom".equals(wall.prettyEdgeColorMode())) {
                    wall.prettyEdgeColorArgb(0);
                }
            }
            // Synchronous save, so the stored wall is DRAFT with an empty 0x0 grid once this
            // returns.
            plugin.walls().save(wall);
            Msg.ok(s, "Reset wall '" + wall.name() + "' to DRAFT. Settings preserved.");
            Msg.line(s, "Next: ", chipConfirm(wall), Msg.sp(), chipInfo(wall));
            return true;
        }

        Msg.warn(s, "This clears packed heads, cached frames, and despawns entities."
                + " Settings are kept. MineSkin textures stay on Mojang's servers.");
        Msg.line(s, "  ", chipReset(wall));
        return true;
    }

    /**
     * Preconditions in order: a non-blank URL, not READY, not ERRORED with heads, then a free
     * claim. PACKED walls and ERRORED walls without heads also pass, even though the Confirm chip
     * is enabled only for DRAFT.
     */
    private boolean confirm(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }

        if (wall.sourceUrl() == null || wall.sourceUrl().isBlank()) {
            Msg.err(s, "No image URL set.");
            Msg.line(s, "  ", chipSetImage(wall, /*highlight*/ true));
            return true;
        }
        // Not re-runnable once fully complete — user must destroy first.
        if (wall.status() == WallStatus.READY) {
            Msg.err(s, "Wall '" + wall.name() + "' is already READY. Destroy first to regenerate.");
            Msg.line(s, "  ", chipDestroy(wall));
            return true;
        }
        // Retry path: wall previously ERRORED but heads exist → "retry" is the right verb.
        if (wall.status() == WallStatus.ERRORED && !wall.headSkins().isEmpty()) {
            Msg.err(s, "Wall '" + wall.name() + "' has errored heads from a previous run.");
            Msg.line(s, "  ", chipRetry(wall), Msg.sp(), chipDestroy(wall));
            return true;
        }
        // The claim is where a concurrent confirm, generate or retry on the same wall is turned
        // away; it is taken before prepare starts.
        if (!orchestrator.tryClaim(wall)) {
            Msg.err(s, "Wall '" + wall.name() + "' generation is already running.");
            Msg.line(s, "  ", chipInfo(wall));
            return true;
        }
        // Progress is shown to the confirming player, if any.
        Player viewer = s instanceof Player p ? p : null;
        Msg.info(s, "Preparing image (download, decode, pack). No MineSkin upload yet — run /generate after reviewing the summary.");
        // The method returns straight after handing the claimed wall to prepare; nothing here
        // waits for it.
        orchestrator.prepare(wall, viewer);
        return true;
    }

    /**
     * Checks run from configuration to state: a ready skin factory, not READY, not ERRORED with
     * heads, heads present, status exactly PACKED, then a free claim. An ERRORED wall without
     * heads therefore reaches the empty-heads check and is told to confirm.
     */
    private boolean generate(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (!plugin.skinFactory().isReady()) {
            Msg.err(s, "MineSkin is not configured.");
            Msg.line(s, "  ", chipApikey());
            return true;
        }
        if (wall.status() == WallStatus.READY) {
            Msg.err(s, "Wall '" + wall.name() + "' is already READY. Destroy first to regenerate.");
            Msg.line(s, "  ", chipDestroy(wall));
            return true;
        }
        if (wall.status() == WallStatus.ERRORED && !wall.headSkins().isEmpty()) {
            Msg.err(s, "Wall '" + wall.name() + "' has errored heads — use retry.");
            Msg.line(s, "  ", chipRetry(wall), Msg.sp(), chipDestroy(wall));
            return true;
        }
        if (wall.headSkins().isEmpty()) {
            Msg.err(s, "Wall '" + wall.name() + "' hasn't been packed yet — run confirm first.");
            Msg.line(s, "  ", chipConfirm(wall));
            return true;
        }
        if (wall.status() != WallStatus.PACKED) {
            Msg.err(s, "Wall '" + wall.name() + "' is " + wall.status() + "; only PACKED walls can be generated.");
            Msg.line(s, "  ", chipInfo(wall));
            return true;
        }
        if (!orchestrator.tryClaim(wall)) {
            Msg.err(s, "Wall '" + wall.name() + "' generation is already running.");
            Msg.line(s, "  ", chipInfo(wall));
            return true;
        }
        Player viewer = s instanceof Player p ? p : null;
        // The count is unique heads, the number of uploads the run will make.
        Msg.info(s, "Submitting " + wall.headSkins().size()
                + " unique head(s) to MineSkin. Progress bar will appear if you're in-game.");
        Msg.info(s, "Note: MineSkin is slow (a few seconds per unique head) but each skin only uploads once — results are cached locally and on Mojang.");
        orchestrator.generate(wall, viewer);
        return true;
    }

    /**
     * Unlike generate, this does not go through orchestrator.generate: it calls the skin factory
     * itself and releases the claim when that future completes. Any non-READY wall with heads
     * qualifies, including a PACKED or GENERATING one whose claim is free.
     */
    private boolean retry(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (!plugin.skinFactory().isReady()) {
            Msg.err(s, "MineSkin is not configured.");
            Msg.line(s, "  ", chipApikey());
            return true;
        }
        if (wall.status() == WallStatus.READY) {
            Msg.err(s, "Wall '" + wall.name() + "' is already READY — nothing to retry.");
            return true;
        }
        if (wall.headSkins().isEmpty()) {
            Msg.err(s, "Wall '" + wall.name() + "' hasn't been packed yet.");
            Msg.line(s, "  ", chipConfirm(wall));
            return true;
        }

        // Count heads by state; ERRORED, SUBMITTED and PENDING heads all get resubmitted.
        int errored = 0, submitted = 0, pending = 0, completed = 0;
        for (var h : wall.headSkins()) {
            switch (h.state()) {
                case ERRORED -> errored++;
                case SUBMITTED -> submitted++;
                case PENDING -> pending++;
                case COMPLETED -> completed++;
            }
        }
        int todo = errored + submitted + pending;
        if (todo == 0) {
            Msg.info(s, "Nothing to retry — all " + completed + " head(s) already COMPLETED.");
            return true;
        }

        // The claim is taken after the nothing-to-do check, so a fully completed wall never holds
        // one.
        if (!orchestrator.tryClaim(wall)) {
            Msg.err(s, "Wall '" + wall.name() + "' generation is already running.");
            Msg.line(s, "  ", chipInfo(wall));
            return true;
        }

        // Flip SUBMITTED → PENDING and drop the old job id so those heads are submitted afresh.
        synchronized (wall) {
            // Done while holding the wall's monitor; ERRORED and PENDING heads pass through
            // unchanged for the factory to resubmit.
            for (var h : wall.headSkins()) {
                if (h.state() == SkinState.SUBMITTED) {
                    h.jobId(null);
                    h.state(SkinState.PENDING);
                }
            }
        }

        Player viewer = s instanceof Player p ? p : null;
        Msg.info(s, "Retrying " + todo + " head(s) (" + completed + " already completed).");
        // Per-wall cache folder: the data folder, then the configured cache directory, then the
        // wall name.
        Path cacheDir = plugin.getDataFolder().toPath()
                .resolve(plugin.cfg().cacheDirectory())
                .resolve(wall.name());

        // Call the skin factory directly; the claim is released once generation completes.
        var progress = viewer != null && viewer.isOnline()
                ? ProgressReporter.bossBarFor(viewer)
                : ProgressReporter.noop();
        // A boss bar goes to the player who started the retry only if still online, otherwise a
        // no-op reporter is used; the wall repository is attached to the factory before generate
        // starts.
        plugin.skinFactory().attachRepository(plugin.walls());
        // whenComplete runs on success and on failure alike, so the claim is always released; an
        // error is only logged, and the chat result is sent from a main-thread task.
        plugin.skinFactory().generate(wall, cacheDir, progress).whenComplete((v, ex) -> {
            orchestrator.releaseClaim(wall);
            if (ex != null) {
                plugin.getLogger().warning("Retry for wall " + wall.name() + " hit an error: " + ex.getMessage());
            }
            if (viewer != null && viewer.isOnline()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Any status other than READY is reported as remaining errored heads, whatever
                    // the counts.
                    if (wall.status() == WallStatus.READY) {
                        Msg.ok(viewer, "Wall '" + wall.name() + "' is now READY.");
                        Msg.line(viewer, "  ", chipSpawn(wall), Msg.sp(), chipInfo(wall));
                    } else {
                        Msg.err(viewer, "Wall '" + wall.name() + "' still has errored heads.");
                        Msg.line(viewer, "  ", chipRetry(wall), Msg.sp(), chipInfo(wall));
                    }
                });
            }
        });
        return true;
    }

    /**
     * orchestrator.cancel reports whether a live claim existed. Without one, a wall left
     * GENERATING moves to DRAFT if it has no heads or to ERRORED if it has some, so confirm or
     * retry can run again.
     */
    private boolean cancel(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        boolean cancelled = orchestrator.cancel(wall);
        if (!cancelled) {
            // If no live claim exists but the wall is stuck in GENERATING (e.g. plugin reload or
            // orphaned claim), force it to a recoverable state so the wall doesn't lock forever.
            if (wall.status() == WallStatus.GENERATING) {
                synchronized (wall) {
                    wall.status(wall.headSkins().isEmpty() ? WallStatus.DRAFT : WallStatus.ERRORED);
                }
                plugin.walls().saveAsync(wall);
                // The reply reads the status just written, DRAFT or ERRORED.
                Msg.warn(s, "No live run in this session — marked wall as " + wall.status() + ".");
                Msg.line(s, "  ", chipInfo(wall));
                return true;
            }
            Msg.info(s, "Wall is not currently generating.");
            return true;
        }
        // A true result only means the cancel was signalled; the reply explains that jobs already
        // sent may still finish.
        Msg.ok(s, "Cancellation signalled. In-flight MineSkin requests will detach (server-side jobs may still finish but their results are discarded).");
        Msg.line(s, "  ", chipInfo(wall), Msg.sp(), chipDestroy(wall));
        return true;
    }

    /**
     * Only READY walls spawn. The sender type decides the base for relative coordinates and
     * whether coordinates may be left out, and yaw and pitch can only follow explicit coordinates.
     */
    private boolean spawn(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.spawn")) { Msg.err(s, "No permission."); return true; }
        if (wall.status() != WallStatus.READY) { Msg.err(s, "Wall is not READY (status: " + wall.status() + ")."); return true; }

        // Location source depends on who's calling:
        //  - Player: defaults to their location when no coords are given.
        //  - CommandBlock: must give x y z; relative coords resolve against the block's center.
        //  - Console: no location of its own, so it must supply absolute x y z.
        Location loc;
        Location base = null;
        if (s instanceof Player p) {
            base = p.getLocation();
        } else if (s instanceof BlockCommandSender bcs) {
            // The centre of the command block, e.g. block 10, 64, -5 gives 10.5, 64.5, -4.5.
            base = bcs.getBlock().getLocation().add(0.5, 0.5, 0.5);
        }

        // Three or more arguments count as coordinates; one or two arguments are treated as none.
        boolean haveCoords = args.length >= 3;
        if (!haveCoords) {
            if (base == null) {
                Msg.err(s, "Console must provide x y z coordinates.");
                return true;
            }
            // Only players may omit coordinates, and the wall then uses their own location.
            if (!(s instanceof Player p2)) {
                Msg.err(s, "Command block must provide x y z coordinates (use ~ ~ ~ for the block's position).");
                return true;
            }
            loc = p2.getLocation();
        } else {
            if (base != null) {
                // Numbers.parseLocation resolves the three values against base and returns null
                // when they do not parse.
                loc = Numbers.parseLocation(base, args[0], args[1], args[2]);
                if (loc == null) { Msg.err(s, "Invalid coordinates."); return true; }
            } else {
                // Console path: must supply absolute coords (can't parse "~" without a base).
                if (args[0].startsWith("~") || args[1].startsWith("~") || args[2].startsWith("~")) {
                    Msg.err(s, "Console cannot use relative (~) coordinates — no base location.");
                    return true;
                }
                try {
                    // Console coordinates are placed in the first world of Bukkit's world list.
                    loc = new Location(Bukkit.getWorlds().getFirst(),
                            Double.parseDouble(args[0]),
                            Double.parseDouble(args[1]),
                            Double.parseDouble(args[2]));
                } catch (NumberFormatException e) {
                    Msg.err(s, "Invalid coordinates.");
                    return true;
                }
            }
        }

        // Guards against a location without a world before its name is stored.
        if (loc.getWorld() == null) { Msg.err(s, "Could not resolve spawn location."); return true; }

        // Optional rotation: args[3] and args[4] are yaw and pitch (degrees), absolute only.
        // Missing or unparsable values default to 0.
        float yaw = 0f;
        // args[3] and args[4] exist only after explicit coordinates, e.g. "spawn ~ ~ ~ 90" sets
        // yaw 90 and pitch 0. A bad number leaves that angle at 0 without any error.
        if (args.length >= 4) {
            try { yaw = Float.parseFloat(args[3]); }
            catch (NumberFormatException ignore) { /* leave at 0 */ }
        }
        float pitch = 0f;
        if (args.length >= 5) {
            try { pitch = Float.parseFloat(args[4]); }
            catch (NumberFormatException ignore) {}
        }

        // Location and orientation are stored, the despawned flag cleared, entities spawned, then
        // the wall saved; roll is always reset to 0 here.
        wall.worldName(loc.getWorld().getName());
        wall.origin(loc.getX(), loc.getY(), loc.getZ());
        wall.orientation(yaw, pitch, 0);
        wall.despawned(false);
        plugin.displayManager().spawn(wall);
        plugin.walls().save(wall);
        // Animation starts only when the wall is animated and its playing flag is set, so a paused
        // wall stays paused after spawning.
        if (wall.isAnimated() && wall.playing()) plugin.playback().start(wall);
        Msg.ok(s, "Spawned wall '" + wall.name() + "' at " + niceLoc(loc) + ".");
        return true;
    }

    /**
     * World and origin are kept; the despawned flag alone marks the wall as out of the world,
     * which list reads.
     */
    private boolean despawn(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.spawn")) { Msg.err(s, "No permission."); return true; }
        plugin.playback().stop(wall);
        plugin.displayManager().despawn(wall);
        wall.despawned(true);
        plugin.walls().save(wall);
        Msg.ok(s, "Despawned wall '" + wall.name() + "'.");
        return true;
    }

    /**
     * Needs the literal "confirm"; the wall is stopped and despawned before its local data is
     * deleted, and the reply uses the name from the object still held.
     */
    private boolean destroy(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.destroy")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1 || !"confirm".equalsIgnoreCase(args[0])) {
            Msg.warn(s, "This deletes all local data (MineSkin textures remain on Mojang's servers).");
            Msg.line(s, "  ", chipDestroy(wall));
            return true;
        }
        plugin.playback().stop(wall);
        plugin.displayManager().despawn(wall);
        plugin.walls().delete(wall.name());
        Msg.ok(s, "Destroyed wall '" + wall.name() + "' (local data only).");
        return true;
    }

    /**
     * Each axis is parsed by Numbers.parseRelative with the current origin as its base; one
     * unparsable axis rejects all three, and nothing changes.
     */
    private boolean move(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.spawn")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 3) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " move <x> <y> <z>");
            Msg.line(s, "  ", chipMove(wall));
            return true;
        }
        Double x = Numbers.parseRelative(args[0], wall.originX());
        Double y = Numbers.parseRelative(args[1], wall.originY());
        Double z = Numbers.parseRelative(args[2], wall.originZ());
        if (x == null || y == null || z == null) { Msg.err(s, "Invalid coordinates."); return true; }
        wall.origin(x, y, z);
        // Live entities are updated before the save.
        plugin.displayManager().applyTransformUpdate(wall);
        plugin.walls().save(wall);
        Msg.ok(s, "Moved wall to " + x + ", " + y + ", " + z + ".");
        return true;
    }

    /**
     * Yaw is required; pitch and roll keep their current values when omitted, so "rotate 90" on a
     * wall at pitch 10 gives yaw 90, pitch 10.
     */
    private boolean rotate(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.spawn")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " rotate <yaw> [pitch] [roll]");
            Msg.line(s, "  ", chipRotate(wall));
            return true;
        }
        double yaw, pitch = wall.pitchDeg(), roll = wall.rollDeg();
        try {
            yaw = Double.parseDouble(args[0]);
            if (args.length >= 2) pitch = Double.parseDouble(args[1]);
            if (args.length >= 3) roll = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) { Msg.err(s, "Rotation values must be numbers."); return true; }
        wall.orientation(yaw, pitch, roll);
        plugin.displayManager().applyTransformUpdate(wall);
        plugin.walls().save(wall);
        Msg.ok(s, "Rotated wall to yaw=" + yaw + " pitch=" + pitch + " roll=" + roll + ".");
        return true;
    }

    /**
     * Sets the flag and starts playback without checking whether the wall is spawned; only walls
     * that are not animated are refused.
     */
    private boolean play(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.playback")) { Msg.err(s, "No permission."); return true; }
        if (!wall.isAnimated()) { Msg.info(s, "Wall is not animated."); return true; }
        wall.playing(true);
        plugin.playback().start(wall);
        plugin.walls().save(wall);
        Msg.ok(s, "Playback resumed.");
        return true;
    }

    /**
     * Clears the playing flag and saves; no playback().stop call is made here, unlike despawn and
     * reset.
     */
    private boolean pause(CommandSender s, Wall wall) {
        if (!s.hasPermission("mosaikin.playback")) { Msg.err(s, "No permission."); return true; }
        wall.playing(false);
        plugin.walls().save(wall);
        Msg.ok(s, "Playback paused.");
        return true;
    }

    /**
     * Any parsable number reaches plugin.playback().setSpeed, including zero or negative values;
     * the range is left to that method.
     */
    private boolean speed(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.playback")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " speed <factor>");
            Msg.line(s, "  ", Msg.suggest("Set speed", NamedTextColor.AQUA,
                    "/mosaikin " + wall.name() + " speed ", "Playback speed multiplier (e.g. 0.5, 1.0, 2.0)."));
            return true;
        }
        double sp;
        try { sp = Double.parseDouble(args[0]); } catch (NumberFormatException e) { Msg.err(s, "Speed must be a number."); return true; }
        plugin.playback().setSpeed(wall, sp);
        plugin.walls().save(wall);
        Msg.ok(s, "Playback speed set to " + sp + "x.");
        return true;
    }

    /**
     * Out-of-range indices are passed on; the reply shows the index wrapped with floorMod, e.g.
     * with 10 frames, 12 shows 2 and -1 shows 9. Math.max keeps the modulus at least 1 when
     * frameCount is 0.
     */
    private boolean frame(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.playback")) { Msg.err(s, "No permission."); return true; }
        if (!wall.isAnimated()) { Msg.info(s, "Wall is not animated."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + wall.name() + " frame <index> (0.." + (wall.frameCount() - 1) + ")");
            Msg.line(s, "  ", Msg.suggest("Go to frame", NamedTextColor.AQUA,
                    "/mosaikin " + wall.name() + " frame ",
                    "Snap to a frame index (0.." + (wall.frameCount() - 1) + "). Pauses playback."));
            return true;
        }
        int n;
        try { n = Integer.parseInt(args[0]); } catch (NumberFormatException e) { Msg.err(s, "Frame must be an integer."); return true; }
        plugin.playback().goToFrame(wall, n);
        plugin.walls().save(wall);
        Msg.ok(s, "Snapped to frame " + Math.floorMod(n, Math.max(1, wall.frameCount())) + " (playback paused).");
        return true;
    }

    /**
     * Validation mirrors create with two additions: the new name must differ from the source
     * ignoring case, and a GENERATING source is refused. cloneWall copies the cache folder; an
     * IOException is logged and reported, other runtime exceptions only reported with their
     * message.
     */
    private boolean clone(CommandSender s, Wall source, String[] args) {
        if (!s.hasPermission("mosaikin.create")) { Msg.err(s, "No permission."); return true; }
        if (args.length < 1) {
            Msg.info(s, "Usage: /mosaikin " + source.name() + " clone <new name>");
            Msg.line(s, "  ", chipCloneSuggest(source));
            return true;
        }
        String newName = args[0];
        if (!newName.matches("[A-Za-z0-9_\\-]{1,32}")) {
            Msg.err(s, "Name must be 1-32 chars of [A-Za-z0-9_-].");
            return true;
        }
        if (newName.equalsIgnoreCase(source.name())) {
            Msg.err(s, "Clone name must differ from the source name.");
            return true;
        }
        if (plugin.walls().has(newName)) {
            Msg.err(s, "A wall named '" + newName + "' already exists.");
            Msg.line(s, "  ", chipInfo(plugin.walls().get(newName)));
            return true;
        }
        if (source.status() == WallStatus.GENERATING) {
            Msg.err(s, "Cannot clone '" + source.name() + "' while it is generating. Wait for it to finish.");
            return true;
        }

        Path cacheRoot = plugin.getDataFolder().toPath()
                .resolve(plugin.cfg().cacheDirectory());
        Wall cloned;
        try {
            cloned = plugin.walls().cloneWall(source, newName, cacheRoot);
        } catch (IOException e) {
            Msg.err(s, "Failed to copy cache dir: " + e.getMessage());
            plugin.getLogger().warning("Clone of " + source.name() + " → " + newName + " failed: " + e);
            return true;
        } catch (RuntimeException e) {
            Msg.err(s, e.getMessage());
            return true;
        }
        Msg.ok(s, "Cloned '" + source.name() + "' → '" + cloned.name() + "'.");
        // Cloned walls come back unspawned — point the user at spawn (if READY) / info.
        if (cloned.status() == WallStatus.READY) {
            Msg.line(s, "Next: ", chipSpawn(cloned), Msg.sp(), chipInfo(cloned));
        } else {
            Msg.line(s, "Next: ", chipInfo(cloned));
        }
        return true;
    }

    /**
     * Prints the dashboard: header, editable settings with chips, grid and head counts, optional
     * diagnostics, location and status-dependent actions. "verbose" as first argument adds the
     * dedup and merge lines.
     */
    private boolean info(CommandSender s, Wall wall, String[] args) {
        if (!s.hasPermission("mosaikin.use")) { Msg.err(s, "No permission."); return true; }
        boolean verbose = args.length > 0 && "verbose".equalsIgnoreCase(args[0]);

        final boolean draft = wall.status() == WallStatus.DRAFT;
        final boolean packed = wall.status() == WallStatus.PACKED;
        final boolean ready = wall.status() == WallStatus.READY;
        final boolean errored = wall.status() == WallStatus.ERRORED;

        Msg.blank(s);
        Msg.send(s, Component.text("Wall: ", NamedTextColor.GRAY)
                .append(Component.text(wall.name(), NamedTextColor.WHITE))
                .append(Component.text("  [", NamedTextColor.GRAY))
                .append(Component.text(wall.status().name(), statusColor(wall.status())))
                .append(Component.text("]", NamedTextColor.GRAY)));

        // Settings
        boolean hasUrl = wall.sourceUrl() != null && !wall.sourceUrl().isBlank();
        // The image label turns red only for a DRAFT wall still lacking a URL, the same case in
        // which the Set image chip is highlighted.
        NamedTextColor imgLabel = (draft && !hasUrl) ? NamedTextColor.RED : NamedTextColor.GRAY;
        Msg.send(s, Component.text("  Image:    ", imgLabel)
                .append(Component.text(hasUrl ? wall.sourceUrl() : "(not set)",
                        hasUrl ? NamedTextColor.WHITE : NamedTextColor.RED))
                .append(Component.text("   ", NamedTextColor.GRAY))
                .append(chipSetImage(wall, !hasUrl && draft)));

        // Density is shown in yellow only while the wall is DRAFT.
        NamedTextColor denColor = draft ? NamedTextColor.YELLOW : NamedTextColor.GRAY;
        Msg.send(s, Component.text("  Density:  ", denColor)
                .append(Component.text(wall.density() + " px/block",
                        draft ? NamedTextColor.YELLOW : NamedTextColor.WHITE))
                .append(Component.text("   ", NamedTextColor.GRAY))
                .append(chipSetDensity(wall)));

        Msg.send(s, Component.text("  Scale:    ", NamedTextColor.GRAY)
                .append(Component.text(String.format("%.3f", wall.scale()), NamedTextColor.WHITE))
                .append(Component.text("   ", NamedTextColor.GRAY))
                .append(chipSetScale(wall)));

        Msg.send(s, Component.text("  Fit:      ", NamedTextColor.GRAY)
                .append(Component.text(wall.fitMode().name(), NamedTextColor.WHITE))
                .append(Component.text("   ", NamedTextColor.GRAY))
                .append(chipFit(wall, FitMode.CROP)).append(Msg.sp())
                .append(chipFit(wall, FitMode.FIT)).append(Msg.sp())
                .append(chipFit(wall, FitMode.STRETCH)));

        // Same effective-cap rule as maxsize: a positive per-wall value wins, otherwise the config
        // default applies.
        int effMax = wall.maxAxisCells() > 0 ? wall.maxAxisCells() : plugin.cfg().defaultMaxAxisCells();
        String maxLabel = wall.maxAxisCells() > 0
                ? wall.maxAxisCells() + " cells (per-wall)"
                : effMax + " cells (config default)";
        Msg.send(s, Component.text("  Maxsize:  ", NamedTextColor.GRAY)
                .append(Component.text(maxLabel, NamedTextColor.WHITE))
                .append(Component.text("   ", NamedTextColor.GRAY))
                .append(chipSetMaxsize(wall)));

        // Grid / heads / frames
        if (wall.gridCols() > 0 && wall.gridRows() > 0) {
            Msg.send(s, Component.text("  Grid:     ", NamedTextColor.GRAY)
                    .append(Component.text(wall.gridCols() + "x" + wall.gridRows()
                            + " (" + wall.totalCells() + " cells), " + wall.frameCount() + " frame(s)", NamedTextColor.WHITE)));
        } else {
            Msg.send(s, Component.text("  Grid:     ", NamedTextColor.GRAY)
                    .append(Component.text("not generated yet", NamedTextColor.DARK_GRAY)));
        }

        // Tally by SkinState; a single errored head turns the whole Heads line red.
        int done = 0, err = 0, sub = 0, pend = 0;
        for (var h : wall.headSkins()) {
            switch (h.state()) {
                case COMPLETED -> done++;
                case ERRORED -> err++;
                case SUBMITTED -> sub++;
                case PENDING -> pend++;
            }
        }
        if (wall.headSkins().isEmpty()) {
            Msg.send(s, Component.text("  Heads:    ", NamedTextColor.GRAY)
                    .append(Component.text("—", NamedTextColor.DARK_GRAY)));
        } else {
            NamedTextColor headsColor = err > 0 ? NamedTextColor.RED : NamedTextColor.WHITE;
            Msg.send(s, Component.text("  Heads:    ", NamedTextColor.GRAY)
                    .append(Component.text(wall.headSkins().size() + " unique (" + done + " done, "
                            + err + " errored, " + sub + " submitted, " + pend + " pending)", headsColor)));
        }

        // Verbose-only diagnostic lines: dedup ratio and merge result.
        if (verbose) {
            // Chunks are cells times frames, with a still wall counting as one frame: a 10x10 grid
            // with 5 frames gives 500. With 90 heads before dedup and 60 unique, saved is 30,
            // shown as 33.3%.
            int totalChunks = wall.totalCells() * Math.max(1, wall.frameCount());
            int preDedup = wall.preDedupHeadCount();
            int unique = wall.headSkins().size();
            // preDedupHeadCount is 0 until the wall is packed (reset sets it back to 0), and this
            // check also keeps the percentage from dividing by zero.
            if (preDedup > 0) {
                int saved = preDedup - unique;
                double pct = 100.0 * saved / preDedup;
                Msg.send(s, Component.text("  Dedup:    ", NamedTextColor.GRAY)
                        .append(Component.text(totalChunks + " chunks → " + preDedup + " heads → " + unique
                                + " unique (saved " + saved + ", " + String.format("%.1f%%", pct) + ")",
                                NamedTextColor.WHITE)));
            } else {
                Msg.send(s, Component.text("  Dedup:    ", NamedTextColor.GRAY)
                        .append(Component.text("not packed yet", NamedTextColor.DARK_GRAY)));
            }
            int mergedRegions = wall.mergedRegionCount();
            if (mergedRegions > 0) {
                // Animated walls also show the number of live entity lifetimes across the grid.
                int lifetimes = wall.entities().size();
                int totalCells = wall.totalCells();
                // Animated walls report merged runs and live entity lifetimes; still walls report
                // folded regions.
                String detail = wall.isAnimated() && totalCells > 0
                        ? mergedRegions + " merged run(s), " + lifetimes + " live lifetime(s) across "
                            + totalCells + " cell(s)"
                        : mergedRegions + " region(s) folded";
                Msg.send(s, Component.text("  Merged:   ", NamedTextColor.GRAY)
                        .append(Component.text(detail, NamedTextColor.WHITE)));
            }
        }

        // Location / actions
        if (wall.worldName() != null) {
            // Any wall with a world name shows its location, despawned or not; the Scale chip is
            // offered only in this branch.
            String loc = String.format("%s (%.2f, %.2f, %.2f) yaw=%.1f",
                    wall.worldName(), wall.originX(), wall.originY(), wall.originZ(), wall.yawDeg());
            Msg.send(s, Component.text("  Location: ", NamedTextColor.GRAY)
                    .append(Component.text(loc, NamedTextColor.WHITE))
                    .append(Component.text("   ", NamedTextColor.GRAY))
                    .append(chipMove(wall)).append(Msg.sp())
                    .append(chipRotate(wall)).append(Msg.sp())
                    .append(chipSetScale(wall)));
        } else {
            Msg.send(s, Component.text("  Location: ", NamedTextColor.GRAY)
                    .append(Component.text("not spawned", NamedTextColor.DARK_GRAY))
                    .append(Component.text("   ", NamedTextColor.GRAY))
                    .append(chipMove(wall)).append(Msg.sp())
                    .append(chipRotate(wall)));
        }

        // Actions by status: DRAFT gets confirm, PACKED generate and reset, ERRORED retry, READY
        // spawn and despawn plus play and pause when animated; every status, GENERATING included,
        // gets destroy and refresh.
        Component actions = Component.text("Actions: ", NamedTextColor.GRAY);
        if (draft) actions = actions.append(chipConfirm(wall)).append(Msg.sp());
        if (packed) actions = actions.append(chipGenerate(wall)).append(Msg.sp())
                .append(chipReset(wall)).append(Msg.sp());
        if (errored) actions = actions.append(chipRetry(wall)).append(Msg.sp());
        if (ready) {
            actions = actions.append(chipSpawn(wall)).append(Msg.sp())
                    .append(chipDespawn(wall)).append(Msg.sp());
            if (wall.isAnimated()) {
                actions = actions.append(chipPlay(wall)).append(Msg.sp())
                        .append(chipPause(wall)).append(Msg.sp());
            }
        }
        actions = actions.append(chipDestroy(wall)).append(Msg.sp())
                .append(chipRefresh(wall));
        Msg.send(s, actions);
        Msg.blank(s);
        return true;
    }

    // ====================================================================
    // Chip factories — one per action so wording + availability stay consistent.
    // ====================================================================

    private Component chipSetImage(Wall w, boolean highlight) {
        // highlight swaps in a red "Set image" label; either way the chip only prefills, and the
        // URL still has to be pasted.
        return Msg.suggest(highlight ? "Set image" : "Change",
                highlight ? NamedTextColor.RED : NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " image ",
                "Paste an image URL (PNG/JPEG/GIF/WebP/BMP/TIFF, frame archive, or file://).\n"
                        + "Warning: requires regenerating skins via MineSkin on next confirm.");
    }

    private Component chipSetDensity(Wall w) {
        return Msg.suggest("Change", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " density ",
                "Set pixels per block. Between 1 and 256 (default 16).\n"
                        + "Warning: requires regenerating skins via MineSkin on next confirm.");
    }

    private Component chipSetScale(Wall w) {
        return Msg.suggest("Scale", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " scale ",
                "World-scale multiplier for the wall (default 1.0). Live update — does not re-render image pixels.");
    }

    private Component chipSetMaxsize(Wall w) {
        return Msg.suggest("Change", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " maxsize ",
                "Cap the longest grid axis (0 = unlimited).\n"
                        + "Warning: requires regenerating skins via MineSkin on next confirm.");
    }

    private Component chipFit(Wall w, FitMode mode) {
        // The current mode shows as a disabled chip, so only switching to another mode is
        // clickable.
        boolean current = w.fitMode() == mode;
        String label = mode.name().toLowerCase();
        if (current) {
            return Msg.disabled(label, "Current fit mode.");
        }
        return Msg.button(label, NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " fit " + label,
                "Switch resize strategy to " + label + ".\n"
                        + "Warning: requires regenerating skins via MineSkin on next confirm.");
    }

    private Component chipPrettyEdge(Wall w, boolean enable) {
        // Mirrors chipFit: the state already in effect is shown disabled, the other one clickable.
        if (w.prettyEdgeEnabled() == enable) {
            return Msg.disabled(enable ? "on" : "off",
                    "Pretty-edge is already " + (enable ? "enabled" : "disabled") + ".");
        }
        return Msg.button(enable ? "on" : "off",
                enable ? NamedTextColor.GREEN : NamedTextColor.GRAY,
                "/mosaikin " + w.name() + " prettyedge " + (enable ? "on" : "off"),
                (enable ? "Enable" : "Disable") + " the bezel entity that covers edge-head side faces.");
    }

    /**
     * Enabled only when a URL is set and the wall is DRAFT; each disabled state explains which
     * condition failed.
     */
    private Component chipConfirm(Wall w) {
        boolean hasUrl = w.sourceUrl() != null && !w.sourceUrl().isBlank();
        if (!hasUrl) {
            return Msg.disabled("Confirm", "Set an image URL first.");
        }
        if (w.status() != WallStatus.DRAFT) {
            return Msg.disabled("Confirm", "Only DRAFT walls can confirm (current: " + w.status() + ").");
        }
        return Msg.button("Confirm", NamedTextColor.GREEN,
                "/mosaikin " + w.name() + " confirm",
                "Download, process, and pack the image locally. No MineSkin upload yet — you'll review the summary, then /generate.");
    }

    private Component chipGenerate(Wall w) {
        // Factory readiness is checked before status, so a missing key is reported even for a wall
        // that is not PACKED.
        if (!plugin.skinFactory().isReady()) {
            return Msg.disabled("Generate", "MineSkin API key not configured — use /mosaikin apikey <key>.");
        }
        if (w.status() != WallStatus.PACKED) {
            return Msg.disabled("Generate", "Only PACKED walls can generate (current: " + w.status() + ").");
        }
        int unique = w.headSkins().size();
        return Msg.button("Generate", NamedTextColor.GREEN,
                "/mosaikin " + w.name() + " generate",
                "Submit the " + unique + " packed head(s) to MineSkin.");
    }

    /**
     * Enabled whenever heads exist, whatever the status, matching retry's own head check.
     */
    private Component chipRetry(Wall w) {
        if (w.headSkins().isEmpty()) {
            return Msg.disabled("Retry", "No packed heads yet — use Confirm.");
        }
        return Msg.button("Retry", NamedTextColor.YELLOW,
                "/mosaikin " + w.name() + " retry",
                "Resubmit only ERRORED / SUBMITTED / PENDING heads.");
    }

    private Component chipSpawn(Wall w) {
        // Runs spawn with no coordinates, which for a clicking player means their current
        // location.
        return Msg.button("Spawn", NamedTextColor.GREEN,
                "/mosaikin " + w.name() + " spawn",
                "Spawn the wall at your current location.");
    }

    private Component chipDespawn(Wall w) {
        return Msg.button("Despawn", NamedTextColor.YELLOW,
                "/mosaikin " + w.name() + " despawn",
                "Remove wall entities from the world (data is kept).");
    }

    private Component chipPlay(Wall w) {
        return Msg.button("Play", NamedTextColor.GREEN,
                "/mosaikin " + w.name() + " play",
                "Resume animation playback.");
    }

    private Component chipPause(Wall w) {
        return Msg.button("Pause", NamedTextColor.YELLOW,
                "/mosaikin " + w.name() + " pause",
                "Pause animation playback.");
    }

    /**
     * Prefills "~ ~ ~" so the player edits offsets from the current origin.
     */
    private Component chipMove(Wall w) {
        return Msg.suggest("Move", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " move ~ ~ ~",
                "Reposition the wall (supports ~ relative coords).");
    }

    private Component chipRotate(Wall w) {
        return Msg.suggest("Rotate", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " rotate ",
                "yaw [pitch] [roll] in degrees (yaw=Y, pitch=X, roll=Z).");
    }

    private Component chipCloneSuggest(Wall w) {
        return Msg.suggest("Clone", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " clone ",
                "Copy this wall under a new name. Settings + skins are deep-copied; the clone starts unspawned.");
    }

    /**
     * Prefilled rather than run, so destroying needs Enter after the click.
     */
    private Component chipDestroy(Wall w) {
        return Msg.suggest("Destroy", NamedTextColor.RED,
                "/mosaikin " + w.name() + " destroy confirm",
                "Delete local wall data. MineSkin textures remain on Mojang's servers.\n"
                        + "Press Enter to confirm after the command is prefilled.");
    }

    private Component chipReset(Wall w) {
        // Prefilled with "confirm" like Destroy, so the wipe still needs Enter.
        return Msg.suggest("Reset", NamedTextColor.GOLD,
                "/mosaikin " + w.name() + " reset confirm",
                "Wipe packed heads/frames and despawn entities (settings kept).\n"
                        + "Press Enter to confirm after the command is prefilled.");
    }

    private Component chipInfo(Wall w) {
        return Msg.button("Info", NamedTextColor.AQUA,
                "/mosaikin " + w.name() + " info",
                "Show the dashboard for this wall.");
    }

    private Component chipRefresh(Wall w) {
        // Runs the same command as the Info chip and only differs in label and tooltip.
        return Msg.button("Refresh", NamedTextColor.GRAY,
                "/mosaikin " + w.name() + " info",
                "Re-render the dashboard.");
    }

    private Component chipApikey() {
        return Msg.suggest("Set API key", NamedTextColor.AQUA,
                "/mosaikin apikey ",
                "Set the MineSkin API key.");
    }

    private Component chipList() {
        return Msg.button("List walls", NamedTextColor.AQUA,
                "/mosaikin list",
                "Show configured walls.");
    }

    private static String niceLoc(Location l) {
        // One decimal per axis, used in the spawn reply.
        return String.format("%.1f, %.1f, %.1f", l.getX(), l.getY(), l.getZ());
    }

    // ----- tab completion -----

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // First argument: global subcommands plus every wall name, kept only when they start with
        // the typed text; StringUtil.copyPartialMatches compares ignoring case.
        if (args.length == 1) {
            // Mix global subs + wall names
            List<String> candidates = new ArrayList<>(GLOBAL_SUBS);
            for (Wall w : plugin.walls().all()) candidates.add(w.name());
            return StringUtil.copyPartialMatches(args[0], candidates, new ArrayList<>());
        }
        if (args.length == 2) {
            if ("debug".equalsIgnoreCase(args[0])) {
                // Fixed list of debug subcommand hints, filtered by the typed prefix.
                return StringUtil.copyPartialMatches(args[1],
                        Arrays.asList("center", "face", "pngtest", "tint"), new ArrayList<>());
            }
            if ("config".equalsIgnoreCase(args[0])) {
                // Offers every leaf key of the live config, the same list the config listing
                // prints.
                return StringUtil.copyPartialMatches(args[1], configLeafKeys(), new ArrayList<>());
            }
            if ("list".equalsIgnoreCase(args[0])) {
                return StringUtil.copyPartialMatches(args[1], Collections.singletonList("slow"), new ArrayList<>());
            }
            // Other global subcommands take no wall subcommands.
            if (GLOBAL_SUBS.contains(args[0].toLowerCase())) return Collections.emptyList();
            // Wall subcommands are offered only when the first argument names an existing wall.
            if (plugin.walls().has(args[0])) {
                return StringUtil.copyPartialMatches(args[1], WALL_SUBS, new ArrayList<>());
            }
        }
        if (args.length == 3) {
            if ("config".equalsIgnoreCase(args[0])) {
                // Third argument of config: booleans offer true/false, other known keys offer
                // their current value for in-place editing, and the API key offers nothing.
                Object cur = plugin.getConfig().get(args[1]);
                if (cur instanceof Boolean) {
                    return StringUtil.copyPartialMatches(args[2], Arrays.asList("true", "false"), new ArrayList<>());
                }
                // Numeric/string keys: echo the current value so it can be edited in place (never the API key).
                if (cur != null && !APIKEY_CONFIG_PATH.equals(args[1])) {
                    return StringUtil.copyPartialMatches(args[2], Collections.singletonList(String.valueOf(cur)), new ArrayList<>());
                }
                return Collections.emptyList();
            }
            // From here the checks look at args[1] only, so these hint lists apply to any first
            // argument followed by that word.
            if ("density".equalsIgnoreCase(args[1])) {
                return StringUtil.copyPartialMatches(args[2],
                        Arrays.asList("1", "2", "4", "8", "16", "32", "64", "128", "256"), new ArrayList<>());
            }
            if ("fit".equalsIgnoreCase(args[1])) {
                // These fixed lists are returned without prefix filtering.
                return Arrays.asList("crop", "fit", "stretch");
            }
            if ("prettyedge".equalsIgnoreCase(args[1])) {
                return Arrays.asList("on", "off");
            }
            if ("edgecolor".equalsIgnoreCase(args[1])) {
                return Arrays.asList("auto", "#000000", "#ffffff", "#808080");
            }
            if ("edgethickness".equalsIgnoreCase(args[1])) {
                return Arrays.asList("0.25", "0.5", "1.0", "1.5");
            }
            if ("destroy".equalsIgnoreCase(args[1])) return Collections.singletonList("confirm");
            if ("reset".equalsIgnoreCase(args[1])) return Collections.singletonList("confirm");
            if ("maxsize".equalsIgnoreCase(args[1])) {
                // Common axis caps; 0 = unlimited.
                return Arrays.asList("0", "32", "48", "64", "96", "128");
            }
            if ("info".equalsIgnoreCase(args[1])) {
                return StringUtil.copyPartialMatches(args[2], Collections.singletonList("verbose"), new ArrayList<>());
            }
            if ("debug".equalsIgnoreCase(args[0]) && "center".equalsIgnoreCase(args[1])) {
                return StringUtil.copyPartialMatches(args[2], Arrays.asList("reset", "none", "0"), new ArrayList<>());
            }
            // Offers "reset" plus each Face name in upper case, matching the toUpperCase lookup in
            // debugFace.
            if ("debug".equalsIgnoreCase(args[0]) && "face".equalsIgnoreCase(args[1])) {
                List<String> cand = new ArrayList<>();
                cand.add("reset");
                for (Face f : Face.values()) cand.add(f.name());
                return StringUtil.copyPartialMatches(args[2], cand, new ArrayList<>());
            }
            if ("debug".equalsIgnoreCase(args[0]) && "tint".equalsIgnoreCase(args[1])) {
                return StringUtil.copyPartialMatches(args[2],
                        Arrays.asList("off", "1", "2", "3", "4"), new ArrayList<>());
            }
        }
        // Fourth argument of debug face <face>: "reset", or 0 as a starting angle.
        if (args.length == 4 && "debug".equalsIgnoreCase(args[0]) && "face".equalsIgnoreCase(args[1])) {
            return StringUtil.copyPartialMatches(args[3], Arrays.asList("reset", "0"), new ArrayList<>());
        }
        return Collections.emptyList();
    }
}
