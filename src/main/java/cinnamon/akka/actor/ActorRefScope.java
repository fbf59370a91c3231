/*
 * Casts a ref to Akka's ActorRefScope to ask whether it is local.
 */
package cinnamon.akka.actor;

import akka.actor.ActorRef;

public class ActorRefScope {

    public static boolean isLocal(ActorRef ref) {
        return ((akka.actor.ActorRefScope) ref).isLocal();
    }
}
