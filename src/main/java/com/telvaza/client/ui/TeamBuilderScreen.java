/*
 * Runs a screen for editing six team banks of six slots each, saved as slot_1.json to slot_6.json
 * in the config directory's TelvaZa/teams folder. Initialisation loads every bank, padding short
 * or missing ones. It then builds the search box, the bank-name box, the arrow buttons, six slot
 * cards bound to the active bank and the footer buttons. Every frame recomputes the layout, moves
 * the widgets and reclamps scrolling before drawing. Mouse handlers share listScroll, dragStartY
 * and the drag flags, and only onCardGripMouseDown sets draggingCard. Edits are written per bank
 * by saveNow, or for all banks by saveAll, which method_25419 and method_25432 both call.
 */
package com.telvaza.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.client.ui.team.TeamRandomizer;
import com.telvaza.client.ui.team.TeamSlotCard;
import com.telvaza.search.FuzzySpeciesResolver;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamRepository;
import com.telvaza.team.data.TeamSlot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * TeamBuilderScreen
 * - Layout responsif (mengikuti window resize)
 * - 6 slot dalam grid; area kartu bisa di-scroll (wheel atau drag)
 * - Tombol bawah selalu terlihat (di luar area scroll konten)
 * - Search bar mendukung Enter → tambahkan ke slot kosong pertama di bank
 * - Ikon navigasi ◀ / ▶ untuk pindah bank
 * - Drag kartu untuk swap; hover highlight; ghost saat drag
 */
public class TeamBuilderScreen extends class_437 {

    // ================== Constants & Res ==================
    private static final class_2960 TEX_MAIN = class_2960.method_60655("telvaza", "textures/gui/main_panel.png");
    /**
     * Normal, hover and pressed textures for the two bank arrows; IconButton picks one of each
     * trio per draw.
     */
    private static final class_2960 TEX_LEFT          = rl("textures/gui/arrow_left.png");
    private static final class_2960 TEX_LEFT_H        = rl("textures/gui/arrow_left_hover.png");
    private static final class_2960 TEX_LEFT_P        = rl("textures/gui/arrow_left_pressed.png");
    private static final class_2960 TEX_RIGHT         = rl("textures/gui/arrow_right.png");
    private static final class_2960 TEX_RIGHT_H       = rl("textures/gui/arrow_right_hover.png");
    private static final class_2960 TEX_RIGHT_P       = rl("textures/gui/arrow_right_pressed.png");
    /**
     * Builds a resource id in the "telvaza" namespace from a path relative to it.
     */
    private static class_2960 rl(String path) { return class_2960.method_60655("telvaza", path); }


    private static final float DEFAULT_MAIN_H_PCT = 0.75f;
    private static final int   MIN_MAIN_W = 380;
    private static final int   MAX_MAIN_W = 720;
    private static final int   MIN_MAIN_H = 220;
    private static final int   MAX_MAIN_H_CLAMP = 640;

    /**
     * Number of banks, and the upper bound (exclusive) for teamIndex; the six slots per bank and
     * six cards are separate literal 6s.
     */
    private static final int   MAX_TEAMS = 6;

    // ================== State ==================
    private final class_437 parent;

    // Layout
    private int pad;
    private int mainX, mainY, mainW, mainH;
    // Scrollable team area
    private int contentTop, contentH;
    /**
     * cols is 1 or 2, set by layout() from the panel width; rows is the number of grid rows needed
     * for six cards.
     */
    private int cols, rows; // grid
    /**
     * Card size computed by layout(); repositionWidgets applies it to every card each frame.
     */
    private int cardW, cardH;
    private int scrollY = 0; // scroll pixels
    private int maxScroll = 0;
    /**
     * Set together with capturedScrollDrag when a left press inside a scrollable list starts a
     * drag-to-scroll.
     */
    private boolean draggingScroll = false;
    /**
     * listScroll at the moment the scroll drag began; drag deltas are measured against it, not
     * accumulated.
     */
    private int dragStartScroll;

    // Scrollable team area (viewport + state)
    private int listTop, listBottom, listLeft, listRight;
    /**
     * Pixel offset subtracted from each card's y position; 0 shows the first row at contentTop.
     */
    private int listScroll = 0;       // scroll state untuk area kartu
    /**
     * Recomputed by updateListMetrics as grid height minus viewport height, never below 0.
     */
    private int listMaxScroll = 0;    // max scroll yang valid

    // State tambahan
    private boolean capturedScrollDrag = false;

    // Data
    private final List<Team> teams = new ArrayList<>(MAX_TEAMS);
    /**
     * Kept across re-initialisation because the same instance is reused, then clamped in
     * method_25426.
     */
    private int teamIndex = 0; // index bank aktif (0..5)

    // Widgets
    private class_342 searchBox;
    private class_342 teamNameBox;
    /**
     * One card per slot of the active bank; refreshCards replaces all six whenever the bank or
     * slot order changes.
     */
    private TeamSlotCard[] cards = new TeamSlotCard[6];
    /**
     * -1 means no card is being dragged; otherwise the dragged card's slot index.
     */
    private int draggingIndex = -1;
    /**
     * Drop target under the cursor during a card drag, -1 when none; only the card-drag branch of
     * method_25403 sets it.
     */
    private int hoveredIndex = -1;
    /**
     * Offset of the grab point inside the dragged card, so the ghost keeps that point under the
     * cursor.
     */
    private int dragDx = 0, dragDy = 0;
    /**
     * dragStartY is shared: the scroll drag reuses it as its anchor, and card release measures
     * click-versus-drag distance from it.
     */
    private int dragStartX = 0, dragStartY = 0;
    /**
     * True from onCardGripMouseDown until the next left release; it routes drag and release events
     * to the card logic.
     */
    private boolean draggingCard = false;

    private class_4185 importBtn;
    private class_4185 exportBtn;
    private class_4185 deleteBtn;
    private class_4185 backBtn;
    private IconButton prevBtn;
    private IconButton nextBtn;

    // ================== Ctor ==================
    public TeamBuilderScreen() { this(null); }
    /**
     * parent may be null, as the no-argument constructor passes; closing then falls back to the
     * superclass behaviour.
     */
    public TeamBuilderScreen(class_437 parent) {
        super(class_2561.method_43473());
        this.parent = parent;
    }

    /**
     * Saves all six banks first, then shows the parent screen if there is one.
     */
    @Override
    public void method_25419() { saveAll(); if (parent != null) field_22787.method_1507(parent); else super.method_25419(); }

    // ================== Lifecycle ==================
    @Override
    protected void method_25426() {
        // layout() must run first so mainX, mainY, mainW, mainH and contentTop are set before any
        // widget is placed.
        layout();
        // Calls method_4527(false, false) on the panel texture through the noBlurNoMipmap helper.
        noBlurNoMipmap(TEX_MAIN);

        // --- Data: load 6 banks dari disk; pad jadi 6 slot ---
        teams.clear();
        // Missing or unreadable slot files give null from loadSlot and become empty teams, so the
        // list always holds six banks.
        for (int i = 0; i < MAX_TEAMS; i++) {
            Team t = loadSlot(i);
            if (t == null) t = new Team();
            ensureSixSlots(t);
            teams.add(t);
        }
        // Guards the remembered index before current() reads it.
        teamIndex = clamp(teamIndex, 0, MAX_TEAMS - 1);
        // Search
        searchBox = new class_342(field_22793, mainX + 40, mainY + 12, Math.min(300, mainW - 200), 20, class_2561.method_43471("ui.team.search.placeholder"));
        searchBox.method_1880(128);
        method_37063(searchBox);

        // === Team Bank Controls (atur posisi relatif di bawah search) ===
        teamNameBox = new class_342(
                this.field_22793,
                this.mainX + 80,
                this.mainY + 12 + 24,            // jarak Y dari searchBox
                this.mainW - 160,
                18,
                class_2561.method_43471("ui.team.name.placeholder")
        );
        // Shows the active bank's stored name; edits stay in this box until syncUIToModel or
        // saveAll copies them back.
        teamNameBox.method_1852(current().teamName);
        method_37063(teamNameBox);

        // Each arrow moves one bank via switchTeam; the prev button sits at the panel's left edge
        // and next at its right edge, level with the name box.
        prevBtn = new IconButton(mainX + 16, mainY + 34, 20, 20,
                TEX_LEFT, TEX_LEFT_H, TEX_LEFT_P, () -> switchTeam(-1)
        );
        nextBtn = new IconButton(mainX + mainW - 36, mainY + 34, 20, 20,
                TEX_RIGHT, TEX_RIGHT_H, TEX_RIGHT_P, () -> switchTeam(+1)
        );

        prevBtn.method_47400(class_7919.method_47407(
                class_2561.method_43471("ui.team.nav.prev")
        ));
        nextBtn.method_47400(class_7919.method_47407(
                class_2561.method_43471("ui.team.nav.next")
        ));

        method_37063(prevBtn);
        method_37063(nextBtn);

        // Cards (6). Grid responsive; vertical dapat di-scroll
        int cw = (mainW - 48) / 2; // 2 columns, padding 16, gap 16
        int ch = 56; // tinggi kartu awal
        for (int i = 0; i < cards.length; i++) {
            int cx = mainX + 16 + (i % 2) * (cw + 16);
            int cy = contentTop + (i / 2) * (ch + 12);
            // Each card gets its slot index and the active Team object itself, so card edits
            // change the bank in the list directly.
            cards[i] = new TeamSlotCard(cx, cy, cw, ch, i, current());
            this.method_37063(cards[i]);
        }
        // Bottom actions (selalu terlihat): sisi kiri + sisi kanan
        int b1w = 60, b2w = 60, b3w = 60;  // kiri
        int b5w = 60;                      // kanan (Back)
        // Footer row: 26 px above the panel bottom, leaving room for the 20 px buttons.
        int by = mainY + mainH - 26;

        // Kiri
        importBtn = class_4185.method_46430(class_2561.method_43471("ui.team.actions.import"), b -> onImport())
                .method_46434(mainX + 16, by, b1w, 20).method_46431();
        exportBtn = class_4185.method_46430(class_2561.method_43471("ui.team.actions.export"), b -> onExport())
                .method_46434(mainX + 16 + b1w + 4, by, b2w, 20).method_46431();
        deleteBtn = class_4185.method_46430(class_2561.method_43471("ui.team.actions.delete"), b -> onDelete())
                .method_46434(mainX + 16 + b1w + 4 + b2w + 4, by, b3w, 20).method_46431();

        // Kanan (sejajar dengan sisi kanan panel)
        this.backBtn  = class_4185.method_46430(class_2561.method_43471("telvaza.ui.back"), b -> this.method_25419())
                .method_46434(mainX + mainW - (b5w + 16), by, b5w, 20).method_46431();

        method_37063(importBtn); method_37063(exportBtn); method_37063(deleteBtn); method_37063(this.backBtn);

        method_48265(searchBox);

        // Must follow button creation, since refreshButtonsState dereferences prevBtn, nextBtn,
        // exportBtn and deleteBtn.
        refreshButtonsState();
        updateListMetrics();
    }

    private void layout() {
        // GUI scale rounded to an integer, at least 1; it drives padding, panel ratio and height
        // cap.
        int scale = (int)Math.max(1, Math.round(field_22787.method_22683().method_4495()));
        // Example: scale 2 gives pad 8; scale 4 gives pad 12.
        int pad = 6 + (scale - 1) * 2;

        int usableW = field_22789 - pad * 2;
        int usableH = field_22790 - pad * 2;

        // Higher scales take a smaller share of the usable width; scales above 4 use the scale-4
        // ratio.
        float mainRatio = switch (clamp(scale, 1, 4)) { case 1 -> 0.68f; case 2 -> 0.60f; case 3 -> 0.54f; default -> 0.50f; };
        // Example: an 854×480 screen at scale 2 gives usableW 838 and usableH 464; 838 × 0.60 =
        // 502, which lies within 360..820, so mainW = 502.
        mainW = Math.max(360, Math.min((int)(usableW * mainRatio), 820));
        int maxH = Math.min(usableH, 660 + (scale >= 4 ? 60 : 0));
        int ideal = (int)(usableH * 0.78f);
        // Continuing the example: ideal = (int)(464 × 0.78) = 361, the cap is min(464, 660) = 464,
        // so mainH = 361. The floor of 240 can exceed a small screen.
        mainH = Math.max(240, Math.min(ideal, maxH));

        // Centres the panel: (854 − 502) / 2 = 176 and (480 − 361) / 2 = 59.
        mainX = (field_22789 - mainW) / 2;
        mainY = (field_22790 - mainH) / 2;

        // content area for cards (scrollable)
        // Posisikan contentTop di bawah row kontrol (search + team bank)
        contentTop = mainY + 64;
        int footerH = 34; // tombol bawah
        // Example: 361 − 64 − 34 = 263 px of card area; at least 64 px is kept.
        contentH = Math.max(64, (mainH - (contentTop - mainY) - footerH));

        // grid untuk 6 kartu
        cols = (mainW >= 560) ? 2 : 1; // responsive
        rows = (int)Math.ceil(6.0 / cols); // total rows for 6 cards
        int hGap = 12, vGap = 12;
        int contentInnerW = mainW - 32; // side padding
        cardW = (contentInnerW - (cols - 1) * hGap) / cols;
        // Row height fills the area evenly but stays within 52..84. Example: (263 − 5 × 12) / 6 =
        // 33, raised to 52.
        cardH = Math.max(52, Math.min(84, (contentH - (rows - 1) * vGap) / rows));

        int fullHeight = rows * cardH + (rows - 1) * vGap;
        // Example: 6 × 52 + 5 × 12 = 372 px of grid; 372 − 263 = 109 px can be scrolled.
        maxScroll = Math.max(0, fullHeight - contentH);
        // clamp scroll
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        // Keeps the list viewport and listMaxScroll in step with the new contentTop, contentH,
        // cols and cardH.
        updateListMetrics();
    }

    // Pindahkan semua widget sesuai layout & scroll saat ini
    private void repositionWidgets() {
        // Null checks let this run before method_25426 has created the widgets.
        if (searchBox != null) {
            searchBox.method_46421(mainX + 40);
            searchBox.method_46419(mainY + 12);
            searchBox.method_25358(Math.min(300, mainW - 200));
        }
        if (teamNameBox != null) {
            teamNameBox.method_46421(mainX + 80);
            teamNameBox.method_46419(mainY + 36);
            teamNameBox.method_25358(mainW - 160);
        }
        if (prevBtn != null) prevBtn.method_48229(mainX + 16, mainY + 34);
        if (nextBtn != null) nextBtn.method_48229(mainX + mainW - 36, mainY + 34);

        // Kartu: grid mengikuti cols, digeser oleh listScroll dan di-clip ke area konten
        int startX = mainX + 16;
        // Cards move up by listScroll; those pushed outside contentTop..contentTop + contentH are
        // cut by the clip handed to each card.
        int y0 = contentTop - listScroll;
        int hGap = 12, vGap = 12;
        int clipTop = contentTop;
        int clipBottom = contentTop + contentH;
        for (int i = 0; i < cards.length; i++) {
            // Row-major placement: with one column, card i is in row i; with two, cards 0 and 1
            // share row 0.
            int r = i / cols;
            int c = i % cols;
            int cx = startX + c * (cardW + hGap);
            int cy = y0 + r * (cardH + vGap);
            if (cards[i] != null) {
                cards[i].method_46421(cx);
                cards[i].method_46419(cy);
                cards[i].method_25358(cardW);
                cards[i].method_53533(cardH);
                cards[i].setClip(clipTop, clipBottom);
            }
        }

        // The footer x offsets step by 64, a 60 px button plus a 4 px gap; Back is 76 px (60 + 16)
        // from the right edge.
        if (importBtn != null) importBtn.method_48229(mainX + 16, mainY + mainH - 26);
        if (exportBtn != null) exportBtn.method_48229(mainX + 80, mainY + mainH - 26);
        if (deleteBtn != null) deleteBtn.method_48229(mainX + 144, mainY + mainH - 26);
        if (backBtn   != null) backBtn.method_48229(mainX + mainW - 76, mainY + mainH - 26);
    }

    // ================== Render ==================
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Rerunning layout every frame picks up window resizes without re-initialising.
        // updateListMetrics then reclamps listScroll to the new maximum.
        layout();
        repositionWidgets();
        updateListMetrics();

        // Background main panel (diregangkan ke ukuran panel)
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f,1f,1f,1f);
        // The whole texture is stretched to the panel, because the region and the texture size
        // passed are both mainW by mainH.
        g.method_25290(TEX_MAIN, mainX, mainY, 0, 0, mainW, mainH, mainW, mainH);

        // Draw widgets under content
        if (searchBox != null) searchBox.method_25394(g, mouseX, mouseY, delta);
        if (teamNameBox != null) teamNameBox.method_25394(g, mouseX, mouseY, delta);
        if (prevBtn != null) prevBtn.method_25394(g, mouseX, mouseY, delta);
        if (nextBtn != null) nextBtn.method_25394(g, mouseX, mouseY, delta);

        // Clip area kartu (headroom proporsional)
        int clipX = mainX + 12;
        int clipY = contentTop - 4;
        int clipW = mainW - 24;
        int clipH = contentH + 8;
        // Clip rectangle: 12 px inset from the panel sides and 4 px of headroom above and below
        // the card area. Example: x 188..666, y 119..390 for the 854×480 layout.
        g.method_44379(clipX, clipY, clipX + clipW, clipY + clipH);

        for (TeamSlotCard c : cards) if (c != null) c.method_25394(g, mouseX, mouseY, delta);

        g.method_44380(); // disable scissor

        // Buttons (always visible)
        if (importBtn != null) importBtn.method_25394(g, mouseX, mouseY, delta);
        if (exportBtn != null) exportBtn.method_25394(g, mouseX, mouseY, delta);
        if (deleteBtn != null) deleteBtn.method_25394(g, mouseX, mouseY, delta);
        if (backBtn   != null) backBtn.method_25394(g, mouseX, mouseY, delta);

        // Bank label — taruh di samping search
        String bank = class_2561.method_43469("ui.team.bank", teamIndex + 1, MAX_TEAMS).getString();
        // Placed 10 px right of the search box's right edge, or at the search box's x if it is
        // absent.
        int bankX = (searchBox != null) ? (searchBox.method_46426() + searchBox.method_25368() + 10) : (mainX + 40);
        int bankY = mainY + 18; // align ke tengah search (20px)

        g.method_51439(field_22793, class_2561.method_43470(bank), bankX, bankY, 0xAAAAAA, false);
        // Title kecil di kiri atas
        g.method_51439(field_22793, this.field_22785, mainX + 16, mainY + 14, 0xFFFFFF, false);

        // Drag hints
        if (hoveredIndex >= 0 && hoveredIndex < cards.length && cards[hoveredIndex] != null) {
            TeamSlotCard c = cards[hoveredIndex];
            g.method_49601(c.method_46426(), c.method_46427(), c.method_25368(), c.method_25364(), 0xFFFFFFFF);
        }
        // Translucent ghost (alpha 0x66) at the cursor minus the grab offset, labelled with the
        // dragged slot's 1-based number.
        if (draggingCard && draggingIndex >= 0 && cards[draggingIndex] != null) {
            TeamSlotCard d = cards[draggingIndex];
            int gx = mouseX - dragDx;
            int gy = mouseY - dragDy;
            g.method_25294(gx, gy, gx + d.method_25368(), gy + d.method_25364(), 0x66FFFFFF);
            g.method_51433(field_22793, "#" + (draggingIndex + 1), gx + 4, gy + 4, 0x000000, false);
        }
    }
    // Biarkan kontrol (search/team bank/ikon) & tombol terlihat
    public boolean method_25421() { return false; }
    // Biarkan kontrol & tombol tetap terang
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}

    // ================== Input ==================
    // Tangani ENTER untuk search: tambah Pokémon ke slot bank pertama yang kosong.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only acts on Enter while the search box holds focus; other keys and unresolved queries
        // fall through to the navigation checks.
        if (searchBox.method_25370() && keyCode == 257) { // ENTER
            var query = searchBox.method_1882().trim();
            // A null or empty result skips the whole block, so the query text stays for editing.
            var resolved = FuzzySpeciesResolver.resolve(query);
            if (resolved != null && !resolved.isEmpty()) {
                // Fills the first slot whose speciesId is null; a blank but non-null id is not
                // refilled. If no slot is null, nothing is placed, yet the box is still cleared
                // and the bank saved.
                for (int i = 0; i < current().slots.size(); i++) {
                    TeamSlot s = current().slots.get(i);
                    // break stops after one slot, so a single Enter adds at most one species.
                    if (s.speciesId == null) { s.speciesId = resolved; TeamRandomizer.applyRandomDefaults(s); break; }
                }
                searchBox.method_1852("");
                // Saves only the active bank; refreshButtonsState then enables export and delete
                // now that the bank has content.
                saveNow();
                refreshButtonsState();
                return true;
            }
        }
        // Navigasi bank: ◀/▶ (a focused text field keeps the arrows for its cursor)
        boolean typing = method_25399() instanceof class_342;
        // At bank 0 (or 5), clamping keeps the index, but the key is still consumed and the cards
        // rebuilt.
        if (keyCode == 263 && !typing) { switchTeam(-1); return true; }  // LEFT
        if (keyCode == 262 && !typing) { switchTeam(+1); return true; }  // RIGHT
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // ================== Card interactions ==================

    private void refreshCards() {
        // Replaces every card with one bound to current(), removing the old child first so the
        // widget list does not grow. The fixed two-column geometry here is provisional, as
        // repositionWidgets replaces it next frame.
        int cw = (mainW - 48) / 2;
        int ch = 56;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) method_37066(cards[i]);
            int cx = mainX + 16 + (i % 2) * (cw + 16);
            int cy = contentTop + (i / 2) * (ch + 12);
            cards[i] = new TeamSlotCard(cx, cy, cw, ch, i, current());
            this.method_37063(cards[i]);
        }
    }

    /**
     * syncUIToModel must run before the index changes, so the typed name is written to and saved
     * with the bank being left.
     */
    private void switchTeam(int dir) {
        syncUIToModel(); // preserve nama bank & bank sekarang
        teamIndex = clamp(teamIndex + dir, 0, MAX_TEAMS - 1);
        refreshCards();
        // Loads the new bank's name into the box after the index change, so the next sync writes
        // it back to the right bank.
        teamNameBox.method_1852(current().teamName);
        refreshButtonsState();
        updateListMetrics();
    }

    // ================== Bottom actions ==================
    private void onImport() {
        // === DIRECTORY HINT ===
        class_310.method_1551().field_1724.method_7353(class_2561.method_43469("ui.team.import.hint", teamsDir().toString()), false);

        // Guard: kalau semua terisi, jangan impor
        if (firstEmptyIndex() == -1 && !isTeamEmpty(current())) {
            // Reached when no bank is empty, as firstEmptyIndex returns -1.
            class_310.method_1551().field_1724.method_7353(class_2561.method_43471("ui.team.import.limit"), false);
            return;
        }
        // Impor export terbaru dari direktori preset
        Team imported = loadLatestExport();
        if (imported == null) {
            class_310.method_1551().field_1724.method_7353(class_2561.method_43471("ui.team.import.none"), false);
            return;
        }
        // Pads the imported team to six slots before it replaces a bank.
        ensureSixSlots(imported);
        // Import target is the first empty bank. Example: banks 1 and 2 filled, bank 3 empty gives
        // idx 2, and the view switches there.
        int idx = firstEmptyIndex();
        if (idx == -1) idx = teamIndex; // fallback
        teams.set(idx, imported);
        teamIndex = idx;
        refreshCards();
        // The box is updated before saveAll, because saveAll copies the box text into current();
        // reversing the order would store the previous bank's typed name on the import.
        teamNameBox.method_1852(current().teamName);
        saveAll();
        class_310.method_1551().field_1724.method_7353(class_2561.method_43471("ui.team.import.ok"), false);
        refreshButtonsState();
        updateListMetrics();
    }

    private void onExport() {
        // Stores the box text as the team name before it is used for the file name.
        syncUIToModel();
        // Buat nama file otomatis sederhana
        String base = sanitize(current().teamName.isBlank() ? ("team_" + (teamIndex+1)) : current().teamName);
        // fileName is used only in the success message; saveAs receives the base name without an
        // extension.
        String fileName = "export_" + base + ".json";
        try {
            // An existing export with the same base name is passed to the same saveAs call.
            TeamRepository.saveAs(current(), "export_" + base);
            class_310.method_1551().field_1724.method_7353(class_2561.method_43469("ui.team.export.ok", fileName, teamsDir().toString()), false);
        } catch (IOException e) {
            class_310.method_1551().field_1724.method_7353(class_2561.method_43471("ui.team.export.error"), false);
        }
    }

    private void onDelete() {
        // The bank's slot file is deleted first; saveAll below then writes the empty bank back
        // under the same slot name.
        deleteSlot(teamIndex);
        // reset bank kosong
        Team empty = new Team(); ensureSixSlots(empty);
        teams.set(teamIndex, empty);
        refreshCards();
        // Clears the name box before saveAll so the old name is not copied into the empty bank.
        teamNameBox.method_1852(current().teamName);
        saveAll();
        refreshButtonsState();
        updateListMetrics();
    }

    private void refreshButtonsState() {
        // These assignments set the flag that IconButton's press handler checks, so the arrows
        // stop at banks 0 and 5.
        prevBtn.field_22763 = teamIndex > 0;
        nextBtn.field_22763 = teamIndex < MAX_TEAMS - 1;
        boolean empty = isTeamEmpty(current());
        // Emptiness follows isTeamEmpty: a bank counts as empty when every slot's speciesId is
        // null or blank.
        exportBtn.field_22763 = !empty; // export/delete hanya bila ada isi
        deleteBtn.field_22763 = !empty;
    }

    private void syncUIToModel() {
        // The bank name lives only in the text box until it is synced here or by saveAll; saveNow
        // alone keeps the old name on disk.
        current().teamName = teamNameBox.method_1882();
        // bank aktif sudah berubah karena kita edit langsung objek di list; simpan ke disk
        saveNow();
    }

    /**
     * Writes only the active bank; other banks' edits wait for saveAll.
     */
    public void saveNow() { saveSlot(teamIndex, current()); }
    /**
     * Copies the name box into the active bank first, then writes all six banks in index order.
     */
    private void saveAll() { current().teamName = teamNameBox.method_1882(); for (int i = 0; i < MAX_TEAMS; i++) saveSlot(i, teams.get(i)); }

    // Dipanggil dari modal saat Apply
    public void onEditorApplied() { saveNow(); refreshButtonsState(); }

    @Override
    public void method_25432() { saveAll(); } // autosimpan saat tutup layar

    // === File helpers ===
    private static Path teamsDir() {
        // All slot files live directly under this folder.
        return FabricLoader.getInstance().getConfigDir().resolve("TelvaZa/teams");
    }
    /**
     * File names are 1-based: index 0 maps to slot_1.json.
     */
    private static Path slotPath(int idx) { return teamsDir().resolve("slot_" + (idx+1) + ".json"); }

    /**
     * Only pads: a team with four slots gains TeamSlot.empty(5) and TeamSlot.empty(6); longer
     * lists are left as they are.
     */
    private static void ensureSixSlots(Team t) {
        if (t.slots.size() < 6) {
            int start = t.slots.size();
            for (int i = start; i < 6; i++) t.slots.add(TeamSlot.empty(i+1));
        }
    }
    /**
     * Returns true for a team with no slots, as the loop never runs.
     */
    private static boolean isTeamEmpty(Team t) {
        for (TeamSlot s : t.slots) if (s.speciesId != null && !s.speciesId.isBlank()) return false;
        return true;
    }
    /**
     * Example: "Équipe Rouge!" becomes "Equipe Rouge!" once NFD splits off the accent and the mark
     * is removed, then "Equipe_Rouge_" once each run of other characters becomes one underscore.
     */
    private static String sanitize(String name) {
        String n = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        n = n.replaceAll("[^a-zA-Z0-9._-]+", "_");
        // Only an input that ends up blank falls back to "team"; a name of only symbols becomes
        // "_".
        return n.isBlank() ? "team" : n;
    }
    /**
     * Assumes teams holds all six banks, as method_25426 ensures.
     */
    private Team current() { return teams.get(teamIndex); }
    /**
     * Scans banks in order and returns the lowest empty index, or -1 when every bank has a
     * species.
     */
    private int firstEmptyIndex() {
        for (int i = 0; i < MAX_TEAMS; i++) if (isTeamEmpty(teams.get(i))) return i;
        return -1;
    }
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * A missing file and any exception both return null, which the caller turns into an empty
     * team.
     */
    private Team loadSlot(int idx) {
        try {
            Path p = slotPath(idx);
            if (!Files.exists(p)) return null;
            return TeamRepository.load(p);
        } catch (Exception e) { return null; }
    }
    private void saveSlot(int idx, Team t) {
        // Saves under the name "slot_N", matching slotPath's 1-based numbering; write errors are
        // ignored.
        try { TeamRepository.saveAs(t, "slot_" + (idx+1)); } catch (IOException ignored) {}
    }
    private void deleteSlot(int idx) {
        // Skips the delete when the file is absent; errors are ignored.
        try { Path p = slotPath(idx); if (Files.exists(p)) TeamRepository.delete(p); } catch (IOException ignored) {}
    }
    private Team loadLatestExport() {
        try {
            var list = TeamRepository.listPresets();
            if (list.isEmpty()) return null;
            // The prefix test lowercases the file name first, so "Export_" also matches.
            Path cand = list.stream()
                    .filter(p -> p.getFileName().toString().toLowerCase().startsWith("export_"))
                    .max(Comparator.comparing(p -> {
                        try { return Files.getLastModifiedTime(p).toInstant(); }
                        catch (IOException e) { return Instant.EPOCH; }
                    })).orElse(null);
            if (cand == null) return null;
            // Null on no match; any failure while listing or loading also yields null.
            return TeamRepository.load(cand);
        } catch (Exception e) { return null; }
    }

    /**
     * Gets the texture from method_1531's manager and, if it exists, calls method_4527(false,
     * false) on it.
     */
    private static void noBlurNoMipmap(class_2960 rl) {
        class_1060 tm = class_310.method_1551().method_1531();
        tm.method_22813(rl);
        class_1044 tex = tm.method_4619(rl);
        if (tex != null) tex.method_4527(false, false);
    }

    // ================== Inner classes ==================
    private static class IconButton extends class_4185 {
        /**
         * Textures for the three visual states; pressed takes priority over hover.
         */
        private final class_2960 normal;
        private final class_2960 hover;
        private final class_2960 pressed;
        /**
         * Set by this button's own press handler and cleared on release, so the pressed texture
         * shows only while the button is held.
         */
        private boolean isPressed = false;
        private final Runnable onClick;

        public IconButton(int x, int y, int w, int h, class_2960 normal, class_2960 hover, class_2960 pressed, Runnable onClick) {
            // The click action is also handed to the superclass as its press callback.
            super(x, y, w, h, class_2561.method_43473(), btn -> onClick.run(), field_40754);
            this.normal = normal; this.hover = hover; this.pressed = pressed; this.onClick = onClick;
        }
        @Override public void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
            class_2960 tex = normal;
            // Pressed wins over hover; otherwise method_25367 selects the hover texture.
            if (isPressed) tex = pressed;
            else if (this.method_25367()) tex = hover;

            // Runs for the chosen texture on every draw, before it is stretched over the button's
            // full width and height.
            noBlurNoMipmap(tex);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f,1f,1f,1f);
            g.method_25290(tex, method_46426(), method_46427(), 0, 0, field_22758, field_22759, field_22758, field_22759);
        }
        @Override public boolean method_25402(double mx, double my, int button) {
            // Own hit test: left and top edges are inside, right and bottom edges are outside.
            boolean inside = mx >= method_46426() && mx < method_46426() + field_22758 && my >= method_46427() && my < method_46427() + field_22759;
            // Only a left press on an enabled button runs the action; the superclass press
            // handling is bypassed, so a miss returns false.
            if (inside && button == 0 && field_22763) { isPressed = true; onClick.run(); return true; }
            return false;
        }
        @Override public boolean method_25406(double mx, double my, int button) {
            // Cleared before delegating, so the pressed texture is dropped even when the release
            // is outside the button.
            isPressed = false;
            return super.method_25406(mx, my, button);
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Only wheel input over the card viewport scrolls the list; elsewhere the event goes to
        // the superclass.
        if (mx >= listLeft && mx <= listRight && my >= listTop && my <= listBottom) {
            int step = 24; // px per scroll step
            // dy > 0 = scroll ke atas (wheel up)
            listScroll = (int)Math.max(0, Math.min(listScroll - dy * step, listMaxScroll));
            // Moves the cards now instead of waiting for the next frame.
            repositionWidgets(); // update posisi kartu langsung
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Biar tombol/kontrol tetap dapat input dulu
        boolean handled = super.method_25402(mx, my, button);
        // Widgets (cards, buttons, text fields) get the press first; only unclaimed presses can
        // start a scroll drag.
        if (handled) return true;

        // Hanya drag-to-scroll kalau area list bisa di-scroll & klik di dalam viewport
        if (button == 0 && mx >= listLeft && mx <= listRight && my >= listTop && my <= listBottom) {
            // A list that fits its viewport never starts a scroll drag, and the press then returns
            // false.
            capturedScrollDrag = (listMaxScroll > 0);
            if (capturedScrollDrag) {
                draggingScroll = true;
                // Records the anchor for the drag; dragStartY is also the card-drag start.
                dragStartY = (int)my;
                dragStartScroll = listScroll;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (capturedScrollDrag && draggingScroll) {
            // Scroll drag follows the cursor: starting at scroll 60, moving down 30 px gives 30,
            // so the content moves with the mouse.
            int delta = (int)(my - dragStartY);
            listScroll = Math.max(0, Math.min(listMaxScroll, dragStartScroll - delta));
            repositionWidgets();
            return true;
        }
        if (draggingCard && draggingIndex >= 0 && button == 0) {
            // scroll list ikut bergeser sesuai gerakan mouse saat drag
            int newScroll = (int)Math.round(listScroll - dy);
            if (newScroll != listScroll) {
                listScroll = Math.max(0, Math.min(listMaxScroll, newScroll));
                repositionWidgets();
            }
            // update hover target saat drag
            hoveredIndex = -1;
            for (int i = 0; i < cards.length; i++) {
                if (i == draggingIndex) continue;
                var c = cards[i];
                if (c == null) continue;
                if (mx >= c.method_46426() && mx <= c.method_46426() + c.method_25368()
                        && my >= c.method_46427() && my <= c.method_46427() + c.method_25364()) {
                    hoveredIndex = i; break;
                }
            }
            return true; // selama dragging kartu, event ini dikonsumsi
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Any left release ends a card drag, whatever is under the cursor.
        if (draggingCard && button == 0) {
            double dist = Math.hypot(mx - dragStartX, my - dragStartY);
            // Example: start (100, 200), release (104, 203) is 5 px, so it counts as a click and
            // nothing is swapped.
            boolean wasDrag = dist > 6; // threshold supaya bedakan klik vs drag
            int from = draggingIndex;
            int to   = hoveredIndex;
            // Drag state is cleared before the swap, so the next frame draws neither ghost nor
            // highlight.
            draggingCard = false; draggingIndex = -1; hoveredIndex = -1;

            if (wasDrag && from >= 0 && to >= 0 && from != to) {
                // Only slots of the active bank are swapped. refreshCards rebuilds all six cards
                // so each one shows its new slot. The swap is saved at once, as a re-init (resize)
                // reloads the banks from disk.
                Collections.swap(current().slots, from, to);
                refreshCards();
                saveNow();
                return true;
            }
            // klik pendek tanpa drag → tidak melakukan swap
            return true;
        }
        // Non-card releases go to the superclass first, and then the scroll-drag flags are
        // cleared.
        boolean ret = super.method_25406(mx, my, button);
        capturedScrollDrag = false;
        draggingScroll = false;
        return ret;
    }

    private void updateListMetrics() {
        // Letakkan viewport dari bawah konten search/team bank sampai atas tombol bawah
        this.listLeft   = this.mainX + 12;
        this.listRight  = this.mainX + this.mainW - 12;
        this.listTop    = this.contentTop;
        // This bottom edge is the bottom of layout()'s content area, where the cards are drawn
        // and clipped; the footer buttons start below it.
        this.listBottom = this.contentTop + this.contentH; // sisakan ruang untuk tombol bawah

        // Guarantees a viewport at least 10 px tall.
        if (this.listBottom < this.listTop + 10) {
            this.listBottom = this.listTop + 10; // safety agar tidak negatif
        }

        // Hitung maxScroll berdasarkan tinggi konten vs viewport
        int vGap = 12;
        // Same grid height formula as layout(); with the 502 px example, 372 − 263 gives
        // listMaxScroll 109.
        int rowsNow = (int) Math.ceil(6.0 / this.cols);
        int fullHeight = rowsNow * this.cardH + (rowsNow - 1) * vGap;

        int viewportH = Math.max(0, this.listBottom - this.listTop);
        this.listMaxScroll = Math.max(0, fullHeight - viewportH);

        // Clamp scroll state sekarang
        this.listScroll = Math.max(0, Math.min(this.listScroll, this.listMaxScroll));
    }

    /**
     * Starts a card drag for the given slot; index must lie in 0..5, since it indexes cards
     * directly.
     */
    public void onCardGripMouseDown(int index, double mx, double my) {
        draggingIndex = index; draggingCard = true;
        // Saves the press point for the release's 6 px click-versus-drag test.
        dragStartX = (int)mx; dragStartY = (int)my;
        // hitung offset klik di dalam card agar ghost ikut cursor
        if (cards[index] != null) {
            // Example: a press at (230, 150) on a card at (200, 140) gives offset (30, 10), so the
            // ghost is drawn at the cursor minus (30, 10).
            dragDx = (int)mx - cards[index].method_46426();
            dragDy = (int)my - cards[index].method_46427();
        }
    }

}
