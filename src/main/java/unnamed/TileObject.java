// One object placed on a track tile: its model node, topology heights and comment.
package unnamed;

public final class TileObject {
   public ModelNode node;
   public int[] topoY;
   public String comment;

   public TileObject(ModelNode node, int[] topoY, String comment) {
      this.node = node;
      this.topoY = topoY;
      this.comment = comment;
   }
}
