// Stand-in for the app's web relay server: socket.io rooms that pass host and player actions across, for local runs and tests.
const { createServer } = require("http");
const { Server } = require("socket.io");
const crypto = require("crypto");

const port = Number(process.env.PORT || 3000);
const httpServer = createServer();
const io = new Server(httpServer);

// room name -> socket id of the host that created or joined it
const hosts = new Map();

io.on("connection", (socket) => {
  // Host: create_room, join_room, send_bytes, host_id. A playerSocketId names the one player it is for.
  socket.on("host_action", (data) => {
    if (data.action === "create_room" || data.action === "join_room") {
      let room = data.room;
      if (data.action === "create_room") {
        do {
          room = crypto.randomBytes(3).toString("hex");
        } while (hosts.has(room));
      }
      hosts.set(room, socket.id);
      socket.join(room);
      socket.emit("server_action", { action: data.action === "create_room" ? "room_created" : "room_joined", room });
      if (data.action === "join_room") {
        socket.to(room).emit("host_action", { action: "room_joined", room, hostSocketId: socket.id });
      }
      return;
    }
    if (data.playerSocketId) {
      io.to(data.playerSocketId).emit("host_action", { ...data, hostSocketId: socket.id });
    }
  });

  // Player: join_room, leave_room, send_bytes, send_name. Each goes to the host of its room.
  socket.on("player_action", (data) => {
    const host = hosts.get(data.room);
    if (data.action === "leave_room") {
      socket.leave(data.room);
      return;
    }
    if (data.action === "join_room") {
      if (host === undefined) {
        socket.emit("host_action", { action: "room_empty", room: data.room });
        return;
      }
      // The player's own join comes back with its playerId and socket id, and without a hostSocketId.
      socket.join(data.room);
      socket.emit("host_action", { action: "room_joined", room: data.room, playerId: data.playerId, playerSocketId: socket.id });
      io.to(host).emit("player_action", { ...data, action: "room_joined", playerSocketId: socket.id });
      return;
    }
    if (host !== undefined) {
      io.to(host).emit("player_action", { ...data, playerSocketId: socket.id });
    }
  });

  // A host that goes away leaves its players behind: they are told the room was left.
  socket.on("disconnect", () => {
    for (const [room, host] of hosts) {
      if (host === socket.id) {
        hosts.delete(room);
        io.to(room).emit("host_action", { action: "room_left", room, hostSocketId: socket.id });
      }
    }
  });
});

httpServer.listen(port, "localhost", () => {
  console.log("relay listening on http://localhost:" + port);
});
