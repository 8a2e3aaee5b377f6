package com.bribero.ezbuzzer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bribero.ezbuzzer.utilities.DynamicTextView;

import app.core.ItemMoveListener;
import app.core.SwipeableViewHolder;

import app.listeners.ButtonClickDispatcher;
import app.listeners.ItemDeleteClickListener;
import app.listeners.ItemEditClickListener;
import app.listeners.ItemScoreClickListener;
import app.listeners.TimerClickDispatcher;
import app.listeners.TouchHandler;

import ble.gatt.GattConnection;

import viewmodel.BonusViewModel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Adapter over the entries in the model plus one trailing add-team row; it holds no list of its
 * own, so every change goes through gameState.players and must be followed by the matching notify
 * call.
 */
public final class PlayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveListener {
    public static final int TYPE_PLAYER = 0;
    private static final int TYPE_TEAM = 1;
    private static final int TYPE_ADDTEAM = 2;
    public final ListEvents listener;
    public final BonusViewModel gameState;
    public final SharedPreferences prefs;
    public androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;
    public final LayoutInflater inflater;

    public PlayerListAdapter(Context context, BonusViewModel data, ListEvents listener) {
        this.gameState = data;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getItemCount() {
        // One extra row for the add-team footer; with no players the list still shows that single
        // row.
        return gameState.getPlayerCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Must be checked before getPlayer, because the last position has no backing entry.
        if (position >= gameState.getPlayerCount()) return TYPE_ADDTEAM;
        // An entry with playerType 1 is drawn as a team row, anything else as a player row.
        if (gameState.getPlayer(position).playerType == 1) return TYPE_TEAM;
        return TYPE_PLAYER;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlayerViewHolder) {
            PlayerViewHolder playerViewHolder = (PlayerViewHolder) holder;
            final GattConnection player = gameState.getPlayer(position);
            // A null entry leaves the recycled row showing whatever it was last bound to.
            if (player == null) return;
            playerViewHolder.scoreText.setOnClickListener(new ItemScoreClickListener(playerViewHolder, player));
            playerViewHolder.deleteIcon.setOnClickListener(new ItemDeleteClickListener(playerViewHolder, player));
            playerViewHolder.editIcon.setOnClickListener(new ItemEditClickListener(playerViewHolder, player));

            // Team rows keep their lock icon; for others buzzOrder -1 shows the gray lock, 1 to 3 a
            // colored circle with a bold name, and any other value clears the icon.
            if (player.playerType != 1) {
                switch (player.buzzOrder) {
                    case -1:
                        playerViewHolder.lockIcon.setImageResource(R.drawable.ic_lock_15_gray);
                        playerViewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                        break;
                    case 1:
                        playerViewHolder.lockIcon.setImageResource(R.drawable.circle_green);
                        playerViewHolder.nameText.setTypeface(null, Typeface.BOLD);
                        break;
                    case 2:
                        playerViewHolder.lockIcon.setImageResource(R.drawable.circle_yellow_two);
                        playerViewHolder.nameText.setTypeface(null, Typeface.BOLD);
                        break;
                    case 3:
                        playerViewHolder.lockIcon.setImageResource(R.drawable.circle_red_three);
                        playerViewHolder.nameText.setTypeface(null, Typeface.BOLD);
                        break;
                    default:
                        playerViewHolder.lockIcon.setImageDrawable(null);
                        playerViewHolder.nameText.setTypeface(null, Typeface.NORMAL);
                }
            }

            // An empty description falls back to the new_player string.
            playerViewHolder.nameText.setText(player.describe(false).equals("")
                    ? playerViewHolder.nameText.getContext().getString(R.string.new_player)
                    : player.describe(false));
            playerViewHolder.scoreText.setText(String.valueOf(player.score));
            // Runs after the buzzOrder switch and passes the current typeface as the base, so the
            // bold set above is not discarded.
            if (!player.isTransient() || player.bonded) {
                playerViewHolder.nameText.setTypeface(playerViewHolder.nameText.getTypeface(), Typeface.NORMAL);
            } else {
                playerViewHolder.nameText.setTypeface(playerViewHolder.nameText.getTypeface(), Typeface.ITALIC);
            }

            if (gameState.editMode) {
                playerViewHolder.grabber.setVisibility(View.VISIBLE);
                if (player.playerType == 1) {
                    playerViewHolder.editIcon.setVisibility(View.VISIBLE);
                }
                playerViewHolder.deleteIcon.setVisibility(View.VISIBLE);
                // The keep-score preference counts as on when it was never written.
                if (prefs.getBoolean(playerViewHolder.nameText.getContext().getString(R.string.pref_keep_player_score), true) ||
                        player.playerType == 1) {
                    playerViewHolder.underline.setVisibility(View.VISIBLE);
                } else {
                    playerViewHolder.underline.setVisibility(View.GONE);
                }
                // Must come after deleteIcon is made visible; INVISIBLE hides the icon but keeps
                // its space in the row.
                if (Arrays.equals(player.keyBytes, "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8))
                        && player.playerType != 1) {
                    playerViewHolder.deleteIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                playerViewHolder.grabber.setVisibility(View.GONE);
                playerViewHolder.editIcon.setVisibility(View.GONE);
                playerViewHolder.deleteIcon.setVisibility(View.GONE);
                playerViewHolder.underline.setVisibility(View.GONE);
                // Team rows always show their score; player rows only with keep-score on.
                if (prefs.getBoolean(playerViewHolder.nameText.getContext().getString(R.string.pref_keep_player_score), true) &&
                        player.playerType != 1) {
                    playerViewHolder.scoreText.setVisibility(View.VISIBLE);
                } else if (player.playerType == 1) {
                    playerViewHolder.scoreText.setVisibility(View.VISIBLE);
                } else {
                    playerViewHolder.scoreText.setVisibility(View.GONE);
                }
            }
        }
        if (holder instanceof AddTeamViewHolder) {
            AddTeamViewHolder addTeamViewHolder = (AddTeamViewHolder) holder;
            if (gameState != null) {
                if (gameState.editMode) {
                    addTeamViewHolder.addButton.setVisibility(View.VISIBLE);
                    addTeamViewHolder.searchingView.setVisibility(View.GONE);
                } else {
                    addTeamViewHolder.addButton.setVisibility(View.GONE);
                    addTeamViewHolder.searchingView.setVisibility(View.VISIBLE);
                }
                // In host mode the locked icon replaces the unlocked icon and the searching text.
                if (gameState.locked) {
                    addTeamViewHolder.unlockedIcon.setVisibility(View.GONE);
                    addTeamViewHolder.lockedIcon.setVisibility(View.VISIBLE);
                    addTeamViewHolder.searchingText.setVisibility(View.GONE);
                } else {
                    addTeamViewHolder.unlockedIcon.setVisibility(View.VISIBLE);
                    addTeamViewHolder.lockedIcon.setVisibility(View.GONE);
                    addTeamViewHolder.searchingText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Team and player rows share PlayerViewHolder but use different layouts; any unknown type
        // gets the player layout.
        if (viewType == TYPE_TEAM) {
            view = inflater.inflate(R.layout.recyclerview_row_team, parent, false);
            return new PlayerViewHolder(view);
        } else if (viewType == TYPE_ADDTEAM) {
            view = inflater.inflate(R.layout.recyclerview_row_add_team, parent, false);
            return new AddTeamViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.recyclerview_row_player, parent, false);
            return new PlayerViewHolder(view);
        }
    }

    /**
     * Entries with playerType 1, 2 or 3 are always inserted. Any other entry replaces, in place,
     * the first entry that has a bluetoothDevice and matches by key bytes or device, or is
     * inserted if none matches. Returns the count from countPlayers.
     */
    public int addPlayer(GattConnection newPlayer) {
        if (newPlayer.playerType == 1 || newPlayer.playerType == 2 || newPlayer.playerType == 3) {
            int i = gameState.insertPlayer(newPlayer, prefs);
            notifyItemRangeInserted(i, 1);
            updatePositions();
            return countPlayers();
        } else {
            // Entries without a bluetoothDevice are never replaced here.
            for (GattConnection player : gameState.players) {
                BluetoothDevice found = player.bluetoothDevice;
                if (found != null) {
                    if (Arrays.equals(player.keyBytes, newPlayer.keyBytes) || newPlayer.matchesDevice(found)) {
                        Log.i("HostServ", "Updating ListAdapter for " + player.describe(false));
                        // replace the known entry in place with the new one
                        int pos = gameState.players.indexOf(player);
                        if (pos != -1) {
                            // The list is changed inside the for-each, so the method has to return
                            // straight after without iterating further.
                            gameState.players.remove(player);
                            gameState.players.add(pos, newPlayer);
                            newPlayer.listPosition = pos;
                        }
                        notifyItemChanged(pos);
                        updatePositions();
                        return countPlayers();
                    }
                }
            }
            int i = gameState.insertPlayer(newPlayer, prefs);
            notifyItemRangeInserted(i, 1);
            updatePositions();
            return countPlayers();
        }
    }

    /**
     * A null key returns the first entry with playerType 3, or null when there is none.
     */
    public GattConnection findPlayer(byte[] keyBytes) {
        if (keyBytes == null) {
            for (GattConnection p : gameState.players) {
                if (p.playerType == 3) {
                    return p;
                }
            }
            return null;
        }
        for (GattConnection p : gameState.players) {
            if (Arrays.equals(keyBytes, p.keyBytes)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns "0" when no entry has playerType 3.
     */
    public String getHostScore() {
        for (GattConnection p : gameState.players) {
            if (p.playerType == 3) {
                return String.valueOf(p.score);
            }
        }
        return "0";
    }

    public String getHostRank() {
        for (GattConnection p : gameState.players) {
            if (p.playerType == 3) {
                return String.valueOf(p.teamScore);
            }
        }
        return "0";
    }

    /**
     * Counts only entries with playerType 0, and returns 0 while gameState is null.
     */
    public int countPlayers() {
        if (gameState == null) return 0;
        int total = 0;
        for (GattConnection p : gameState.players) {
            if (p.playerType == 0) {
                total += 1;
            }
        }
        return total;
    }

    // adds the increment to every player in state 1 and to the team listed above it
    @Nullable
    public String addScore(int increment) {
        // Every entry with buzzOrder 1 gets the increment, and refreshScores runs after each one.
        // The method returns the new score of the first such entry with playerType 3, or null if
        // there is none.
        String hostScore = null;
        for (int i = 0; i < gameState.getPlayerCount(); i++) {
            GattConnection p = gameState.getPlayer(i);
            if (p.buzzOrder == 1) {
                p.score += increment;
                // The search starts at i itself, so a team entry with buzzOrder 1 is counted as its
                // own team. Example: with increment 5, a team at index 0 with score 10 and a
                // player at index 2 with buzzOrder 1 and score 3, the player becomes 8 and the team
                // 15.
                for (int j = i; j >= 0; j--) {
                    GattConnection t = gameState.getPlayer(j);
                    if (t.playerType == 1) {
                        t.score += increment;
                        break;
                    }
                }
                refreshScores();
                if (p.playerType == 3 && hostScore == null) {
                    hostScore = Integer.toString(p.score);
                }
            }
        }
        return hostScore;
    }

    /**
     * Removes every entry whose key bytes match, then renumbers listPosition on the entries that
     * remain.
     */
    public void removePlayer(byte[] keyBytes) {
        int index = 0;
        for (Iterator<GattConnection> iterator = gameState.players.iterator(); iterator.hasNext(); index++) {
            GattConnection p = iterator.next();
            if (Arrays.equals(keyBytes, p.keyBytes)) {
                iterator.remove();
                notifyItemRangeRemoved(index, 1);
                // The next entry takes this index, so the count steps back.
                index--;
            }
        }
        updatePositions();
    }

    /**
     * key must not be null; entries are matched by key bytes only, and -1 is returned when nothing
     * matches.
     */
    public int indexOfPlayer(GattConnection key) {
        GattConnection p;
        for (int i = 0; i < gameState.getPlayerCount(); i++) {
            p = gameState.getPlayer(i);
            if (Arrays.equals(key.keyBytes, p.keyBytes)) {
                return i;
            }
        }
        return -1;
    }

    public void renamePlayer(String newName, byte[] keyBytes) {
        int index = 0;
        for (GattConnection p : gameState.players) {
            if (Arrays.equals(keyBytes, p.keyBytes)) {
                // drop the old name from the stored member set of the player's team
                GattConnection team = gameState.findTeam(p);
                // The stored set is copied before it is edited, because a set returned by
                // getStringSet must not be modified.
                Set<String> stored = prefs.getStringSet(BonusViewModel.TEAM_DATA + team.describe(false),
                        Collections.emptySet());
                HashSet<String> members = new HashSet<>(stored);
                members.addAll(stored);
                // Uses the description as it is before name is replaced below.
                members.remove(p.describe(false));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(BonusViewModel.TEAM_DATA + team.describe(false), members);
                editor.apply();
                p.name = newName;
                gameState.updatePlayer(p, prefs);
                notifyItemChanged(index);
            }
            index++;
        }
    }

    /**
     * Call after any insert, replace or remove so that listPosition equals the list index.
     */
    public void updatePositions() {
        for (int i = 0; i < gameState.players.size(); i++) {
            GattConnection player = gameState.getPlayer(i);
            player.listPosition = i;
        }
    }

    /**
     * Moves a dragged entry. The add-team row has no entry, so nothing moves from or onto it.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition >= gameState.getPlayerCount() || toPosition >= gameState.getPlayerCount()) return false;
        GattConnection moved = gameState.players.remove(fromPosition);
        gameState.players.add(toPosition, moved);
        notifyItemMoved(fromPosition, toPosition);
        updatePositions();
        // a player is on the team listed above it, so its team score can change with the move
        refreshScores();
        // the team a player is dragged under is stored like a rename stores it
        if (moved.playerType != 1) gameState.updatePlayer(moved, prefs);
        return true;
    }

    // copies each team's score to the players listed below it
    public void refreshScores() {
        // Sentinel meaning no team has been seen yet, so entries above the first team are left
        // untouched.
        int teamScore = -999999;
        for (GattConnection player : gameState.players) {
            if (player.playerType == 1) {
                teamScore = player.score;
            } else {
                if (teamScore != -999999) {
                    // scoreChanged is only set here; HostService clears it when it shows the score.
                    // Example: under a team scoring 12, a player with teamScore 10 gets 12 and
                    // scoreChanged becomes true.
                    if (player.teamScore != teamScore) player.scoreChanged = true;
                    player.teamScore = teamScore;
                }
            }
        }
    }

    public interface ListEvents {
        void postPlayerAction(int action, GattConnection player);
    }

    public final class AddTeamViewHolder extends RecyclerView.ViewHolder implements SwipeableViewHolder {
        public final PlayerListAdapter adapter = PlayerListAdapter.this;
        public View addButton;
        public View searchingView;
        public ImageView lockedIcon;
        public ImageView unlockedIcon;
        public DynamicTextView searchingText;

        public AddTeamViewHolder(View itemView) {
            super(itemView);
            addButton = itemView.findViewById(R.id.btnAddTeam);
            addButton.setOnClickListener(new ButtonClickDispatcher(this, 2));
            searchingView = itemView.findViewById(R.id.viewSearching);
            searchingView.setOnClickListener(new TimerClickDispatcher(this, 1));
            lockedIcon = itemView.findViewById(R.id.imgSearchingLocked);
            unlockedIcon = itemView.findViewById(R.id.imgSearchingUnlocked);
            searchingText = itemView.findViewById(R.id.txtSearching);
            // The frames and the static text are set before setActive(true).
            List<String> frames = Arrays.asList(searchingText.getContext().getString(R.string.searching_players0),
                    searchingText.getContext().getString(R.string.searching_players1),
                    searchingText.getContext().getString(R.string.searching_players2),
                    searchingText.getContext().getString(R.string.searching_players3));
            searchingText.frames = frames;
            searchingText.interval = 400;
            searchingText.staticText = "";
            searchingText.setActive(true);
        }

        @Override
        public void onItemSelected() {
            Log.i(null, "Item selected!");
        }

        @Override
        public void onItemClear() {
        }
    }

    public final class PlayerViewHolder extends RecyclerView.ViewHolder implements SwipeableViewHolder {
        public final PlayerListAdapter adapter = PlayerListAdapter.this;
        public ImageView grabber;
        public ImageView lockIcon;
        public ImageView editIcon;
        public TextView nameText;
        public TextView scoreText;
        public View underline;
        public ImageView deleteIcon;
        public View rowView;

        /**
         * Covers the touch listener on grabber below.
         */
        @SuppressLint("ClickableViewAccessibility")
        public PlayerViewHolder(View itemView) {
            super(itemView);
            grabber = itemView.findViewById(R.id.img_grabber);
            lockIcon = itemView.findViewById(R.id.img_locked);
            editIcon = itemView.findViewById(R.id.btnEditName);
            nameText = itemView.findViewById(R.id.txt_name);
            scoreText = itemView.findViewById(R.id.txt_score);
            underline = itemView.findViewById(R.id.txt_underline);
            deleteIcon = itemView.findViewById(R.id.img_delete);
            rowView = itemView;
            grabber.setOnTouchListener(new TouchHandler(this, itemView));
        }

        // implementations of the SwipeableViewHolder methods
        @Override
        public void onItemSelected() {
            // Marks the row as selected and clears the pressed state; onItemClear clears both.
            rowView.setSelected(true);
            rowView.setPressed(false);
        }

        @Override
        public void onItemClear() {
            rowView.setSelected(false);
            rowView.setPressed(false);
        }
    }
}
