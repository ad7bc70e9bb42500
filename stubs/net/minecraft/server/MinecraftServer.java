// Stand-in for Minecraft's server (not rebuilt): a task queue, a tick counter and the player list.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    /**
     * Always queues; Minecraft runs it at once on the server thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public int pendingTasks() {
        return tasks.size();
    }

    /** One server tick: the tick event, then every queued task, those queued meanwhile included. */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
