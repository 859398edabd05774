/*
 * Holds one renderable M3G mesh piece: a vertex buffer, a triangle-strip index array and an
 * appearance. Geometry comes either from loadMesh, which hands a .gen path to
 * ModelNode.loadMeshData, which then calls setGeometry, or from a direct setGeometry call with raw
 * short arrays. setSkin binds a texture and setBlendMode sets up compositing for a render layer,
 * both on this part's own Appearance. One PolygonMode is shared by every instance.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshPart
{
	public VertexBuffer vertexBuffer;
	public TriangleStripArray stripArray;
	public Appearance appearance = new Appearance();
	/**
	 * Created on the first setGeometry call of any part and reused by every later part, so
	 * changing it alters how all parts draw.
	 */
	private static PolygonMode polygonMode;
	public int triangleCount = 0;
	/**
	 * Result of Scene.computeBoundingRadius over the final position array.
	 */
	public long boundingRadius;
	public Mesh mesh;
	private static final String[] meshExtensions = new String[] { ".gen" };
	/**
	 * Set only when setGeometry had to expand vertices per index; otherwise left unset.
	 */
	private short[] positions;
	private short[] texCoords;
	/**
	 * Loader whose texture is currently bound, compared by reference so setSkin skips repeated
	 * setTexture calls.
	 */
	private Object boundSkin;

	public final void loadMesh( String path )
	{
		tryLoad( path );
	}

	public final String[] getExtensions()
	{
		// Returns the static array itself; ModelNode probes storage with it to count mesh files.
		return meshExtensions;
	}

	private void tryLoad( String path )
	{
		// Stops at the first candidate that loads; if none loads, the part keeps no geometry.
		for ( int i = 0; i < meshExtensions.length; i++ )
		{
			String candidate = path + meshExtensions[ i ];
			if ( candidate.endsWith( ".gen" ) && ModelNode.loadMeshData( candidate, this ) )
				return;
		}
	}

	public final void setGeometry( short[] verts, short[] texCoords )
	{
		// Identity index list: 9 vertices (27 shorts) give indices 0..8, which is three triangles.
		int[] idx = new int[ verts.length / 3 ];
		for ( int i = 0; i < idx.length; i++ )
			idx[ i ] = i;
		setGeometry( verts, texCoords, idx );
	}

	public final void setGeometry( short[] verts, short[] texCoords, int[] indices )
	{
		// Aliases the caller's array, so the expansion below rewrites the caller's indices in
		// place as 0..n-1.
		int[] indices2 = indices; // First index buffer, used for strip array
		triangleCount = indices2.length / 3;

		// Each triangle becomes its own strip of length 3, so 6 indices give strips {3, 3}.
		int[] stripLengths = new int[ triangleCount ];
		for ( int i = 0; i < stripLengths.length; i++ )
			stripLengths[ i ] = 3;

		// Expand to one vertex per index when positions and texture coordinates don't line up
		if ( verts.length / 3 != texCoords.length / 2 )
		{
			// Each index i gets its own copy of the position and texture pair it names; 4
			// positions against 6 texture pairs differ, so every index is duplicated out.
			positions = new short[ indices.length * 3 ];
			this.texCoords = new short[ indices.length * 2 ];
			for ( int i = 0; i < indices2.length; i++ )
			{
				int a = indices2[ i ];
				indices2[ i ] = i;
				positions[ i * 3 + 0 ] = verts[ a * 3 + 0 ];
				positions[ i * 3 + 1 ] = verts[ a * 3 + 1 ];
				positions[ i * 3 + 2 ] = verts[ a * 3 + 2 ];
				this.texCoords[ i * 2 + 0 ] = texCoords[ a * 2 + 0 ];
				this.texCoords[ i * 2 + 1 ] = texCoords[ a * 2 + 1 ];
			}
			verts = positions;
			texCoords = this.texCoords;
		}

		// Three components of 2 bytes each, matching the short input.
		VertexArray vertexVA = new VertexArray( verts.length / 3, 3, 2 );
		vertexVA.set( 0, verts.length / 3, verts );

		VertexArray texCoordVA = new VertexArray( texCoords.length / 2, 2, 2 );
		texCoordVA.set( 0, texCoords.length / 2, texCoords );

		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions( vertexVA, 1.0f, null );
		// Scale 1/255 maps texture values 0..255 onto 0.0..1.0.
		vertexBuffer.setTexCoords( 0, texCoordVA, 1.0f / 255, null );
		vertexBuffer.setDefaultColor( 0x3FA0A0FF );

		stripArray = new TriangleStripArray( indices2, stripLengths );

		if ( polygonMode == null )
		{
			polygonMode = new PolygonMode();
			polygonMode.setLocalCameraLightingEnable( false );
			polygonMode.setTwoSidedLightingEnable( false );
			polygonMode.setShading( PolygonMode.SHADE_FLAT );
			polygonMode.setCulling( PolygonMode.CULL_BACK );
			polygonMode.setPerspectiveCorrectionEnable( false );
		}

		appearance.setPolygonMode( polygonMode );
		// Uses the expanded positions when expansion happened.
		boundingRadius = Scene.computeBoundingRadius( verts );
	}

	// Texture and blending

	public final void setSkin( ResourceCache skin )
	{
		TextureLoader texLoader = skin.loader;
		// The texture is changed only when the skin's loader differs from the one last bound.
		if ( boundSkin != texLoader )
		{
			appearance.setTexture( 0, texLoader.texture );
			boundSkin = texLoader;
		}
	}

	public final void setBlendMode( int layer )
	{
		CompositingMode compositingMode = appearance.getCompositingMode();
		// The compositing mode is created on first use and reused by later calls.
		if ( compositingMode == null )
		{
			compositingMode = new CompositingMode();
			appearance.setCompositingMode( compositingMode );
		}

		// Fragments with alpha below 1/16 are discarded in every layer.
		compositingMode.setAlphaThreshold( 1 / 16.0f );
		compositingMode.setAlphaWriteEnable( false );
		compositingMode.setColorWriteEnable( true );

		// Layers 0 and 1 write depth, while layers 2 and 3 only test it. Any other value keeps the
		// depth and blending settings left by the previous call.
		switch ( layer )
		{
			case 0:
			{
				compositingMode.setDepthTestEnable( true );
				compositingMode.setDepthWriteEnable( true );
				compositingMode.setBlending( 0x0044 );
				break;
			}
			case 1:
			{
				compositingMode.setDepthTestEnable( true );
				compositingMode.setDepthWriteEnable( true );
				compositingMode.setBlending( 0x0040 );
				break;
			}
			case 2:
			{
				compositingMode.setDepthTestEnable( true );
				compositingMode.setDepthWriteEnable( false );
				compositingMode.setBlending( 0x0041 );
				break;
			}
			case 3:
			{
				compositingMode.setDepthTestEnable( true );
				compositingMode.setDepthWriteEnable( false );
				compositingMode.setBlending( 0x0040 );
				break;
			}
		}
	}
}
